/*
 * Shows one survey field of an extra reading, bound to the inherited lettura. newInstance stores
 * the config in the arguments, and onCreateView reads it back and builds the field through the
 * static helpers of ReadingContentCensimentoFragment. saveCurrentFragment reads the value from
 * that view and writes it into lettura. validateData rejects an empty required field with a
 * warning. Both of these rely on onCreateView having run, since config and fieldView are set only
 * there.
 */
package it.fenletec.gea5.activities.reading.content;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.ReadingExtraBaseFragment;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.config.reading.ReadingConfigViewCensimento;

/**
 * One survey field of an extra reading (ExtraReadingActivity), the same widget as
 * ReadingContentCensimentoFragment bound to the LetturaExtra set in lettura.
 */
public class ReadingExtraContentCensimentoFragment extends ReadingExtraBaseFragment {
    /**
     * Key under which newInstance stores the serialized config and onCreateView reads it back.
     */
    private static final String ARG_CONFIG = "p_config";

    private ReadingConfigViewCensimento config;
    private View fieldView;

    public static ReadingExtraContentCensimentoFragment newInstance(ReadingConfigViewCensimento config) {
        ReadingExtraContentCensimentoFragment fragment = new ReadingExtraContentCensimentoFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CONFIG, config);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The config comes from the arguments, so it is available again whenever the view is
        // recreated.
        config = (ReadingConfigViewCensimento) requireArguments().getSerializable(ARG_CONFIG);
        fieldView = ReadingContentCensimentoFragment.createView(inflater, container, config, lettura, lettura.ente_id,
                ReadingContentCensimentoFragment.accOf(lettura.acc_nuova, lettura.acc));
        return fieldView;
    }

    @Override
    public void saveCurrentFragment() {
        // If no view was ever created, nothing is written and lettura keeps its current value.
        if (fieldView != null)
            ReadingContentCensimentoFragment.writeValue(lettura, config, ReadingContentCensimentoFragment.readValue(fieldView));
    }

    @Override
    public boolean validateData() {
        // A required field counts as missing both when there is no view and when the value read
        // from the view is empty.
        if (config.IsRequired && (fieldView == null || ReadingContentCensimentoFragment.readValue(fieldView).isEmpty())) {
            UIHelper.showWarningAlert(requireContext(), getString(R.string.reading_warning_field_required, config.Label));
            return false;
        }
        return true;
    }
}
