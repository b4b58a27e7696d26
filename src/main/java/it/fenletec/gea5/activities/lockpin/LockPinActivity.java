/*
 * Blocks the app behind a PIN screen: the typed text is compared with the pin_sblocco of the
 * Letturista returned by CommonsDAO, and only a match closes the activity. The Enter or
 * D-pad-center key and the confirm button both go through checkPin. The back key is swallowed, and
 * a returned intent whose action is CLOSE_APP also finishes the screen.
 */
package it.fenletec.gea5.activities.lockpin;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Letturista;

public class LockPinActivity extends BaseActivity {

	private EditText lockPinEditText;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_lock_pin);

		lockPinEditText = findViewById(R.id.lockPinTxtPin);

		lockPinEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Only ACTION_DOWN is handled, so one key press runs checkPin once rather than on
				// both down and up. Returning true consumes the key, and any other key falls
				// through to normal text entry.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) ) {
					checkPin();
					return true;
				}
				
				return false;
			}
		});
		
		// Gives the PIN field focus and opens the keyboard so the user can type at once.
		UIHelper.focusAndKeyboard(LockPinActivity.this, lockPinEditText);

		// LOGGA NAVIGAZIONE
		LogHelper.logActivityNavigation(LockPinActivity.class);
    }

	public void lockPinBtnConfirmClick(View v){
		checkPin();
	}
	
	private void checkPin() {
		
		Letturista letturista = CommonsDAO.getLetturista();
		// Stays null when no Letturista is stored. equals(null) on the typed String is then false,
		// so no input, not even empty text, unlocks the screen.
		String lockPin = null;
		 
		if (letturista != null){
			lockPin = letturista.pin_sblocco;
		}

		if (lockPinEditText.getText().toString().equals(lockPin)){
			finish();
		}else{
			showMessage(getString(R.string.std_alert_warning_title),
					    getString(R.string.lock_pin_invalid_warning_title));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		try {

			// A result without an intent or without an action is ignored.
			if (data == null || data.getAction() == null) {
				return;
			}

			if (data.getAction().equals("CLOSE_APP")){
				// Termina
				finish();
			}

		} catch (Exception ex) {
			logException(ex, UIHelper.MessageTypes.Alert);
		}
	}

		/**
		 * Left empty so the back key cannot dismiss the lock without the PIN.
		 */
		@Override
	public void onBackPressed() {
		// Non usa il tasto back
    }

}
