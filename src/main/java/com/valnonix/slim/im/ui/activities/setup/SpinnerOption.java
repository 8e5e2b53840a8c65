package com.valnonix.slim.im.ui.activities.setup;

import android.widget.Spinner;
import android.widget.SpinnerAdapter;

/**
 * A spinner entry that shows its label and carries a value, e.g. a security flag.
 */
public class SpinnerOption {
    public final Object value;
    public final String label;

    public SpinnerOption(Object value, String label) {
        this.value = value;
        this.label = label;
    }

    /**
     * Selects the first option whose value equals the given one; the selection is left as it is
     * when no option matches.
     */
    public static void setSpinnerOptionValue(Spinner spinner, Object value) {
        SpinnerAdapter adapter = spinner.getAdapter();
        for (int i = 0, count = adapter.getCount(); i < count; i++) {
            SpinnerOption option = (SpinnerOption) adapter.getItem(i);
            if (option.value.equals(value)) {
                spinner.setSelection(i, true);
                return;
            }
        }
    }

    /**
     * ArrayAdapter shows this text in the spinner.
     */
    @Override
    public String toString() {
        return label;
    }
}
