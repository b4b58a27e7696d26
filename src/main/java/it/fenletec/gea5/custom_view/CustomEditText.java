/*
 * Text field whose IME action button toggles the keyboard between numeric and text input, with
 * numeric as the state it falls back to. The editor action listener flips the input type and the
 * button label and records the time of the toggle. The input connection wrapper reads that time in
 * finishComposingText: if more than a second has passed and the field is not numeric, it switches
 * back to numbers.
 */
package it.fenletec.gea5.custom_view;

import android.content.Context;
import android.os.SystemClock;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.TextView;

import it.fenletec.gea5.R;

public class CustomEditText extends EditText {

    // Azioni definite in \res\values\integers.xml
    private final int mDefinedActionId;

    /**
     * Written by the editor action listener and read by the wrapper; elapsedRealtime is monotonic,
     * so clock changes cannot skew the one-second window.
     */
    private long mLastEditorActionTime = 0;


    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Read once here; the toggle fires only when the IME reports this id or IME_ACTION_NEXT.
        mDefinedActionId = getResources().getInteger(R.integer.definedActionId);

        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                Log.i("CusEditText", "onEditorAction, actionId = " + actionId);
                Log.i("CusEditText", "onEditorAction, typee = " + CustomEditText.this.getInputType());

                if (actionId == mDefinedActionId || // Action id ritornata da IME quando hai premuto il bottone
                        actionId == EditorInfo.IME_ACTION_NEXT) {
                    // Stamped before changing the type, so the wrapper does not undo this toggle
                    // within the next second.
                    mLastEditorActionTime = SystemClock.elapsedRealtime();

                    // Toggle keyboard type
                    if ((CustomEditText.this.getInputType() & InputType.TYPE_CLASS_NUMBER) != 0) {
                        // The label names the mode the next press will switch to: after moving to
                        // text, the button offers numbers, and the other way round.
                        CustomEditText.this.setImeActionLabel(getResources().getString(R.string.ime_number), mDefinedActionId);
                        CustomEditText.this.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else {
                        CustomEditText.this.setImeActionLabel(getResources().getString(R.string.ime_text), mDefinedActionId);
                        CustomEditText.this.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }

                    return true; // Stop normal action
                }

                return false; // Continue normal action
            }
        });

    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Every connection the IME opens is wrapped, so the revert check runs whenever composition
        // ends.
        InputConnection ic = super.onCreateInputConnection(outAttrs);

        return new CusInputConnectionWrapper(ic, false);
    }

    private class CusInputConnectionWrapper extends InputConnectionWrapper {

        private CusInputConnectionWrapper(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean finishComposingText() {
            Log.i("CICW", "finishComposingText");

            // For example, with a toggle at 10,000 ms, a call at 10,400 ms (400 ≤ 1000) keeps text
            // mode. A call at 11,500 ms (1,500 > 1000) while in text mode switches back to
            // numbers.
            final long currentTime = SystemClock.elapsedRealtime();
            final int type = CustomEditText.this.getInputType();
            // Switch back to the numeric keyboard when no editor action happened in the last second
            if (currentTime - mLastEditorActionTime > 1000
                    && (type & InputType.TYPE_CLASS_NUMBER) == 0) {
                CustomEditText.this.setInputType(InputType.TYPE_CLASS_NUMBER);
                CustomEditText.this.setImeActionLabel(getResources().getString(R.string.ime_text), mDefinedActionId);
            }

            // Always delegates afterwards, so the composing text is still committed whether or not
            // the type was reset.
            return super.finishComposingText();
        }

    }
}
