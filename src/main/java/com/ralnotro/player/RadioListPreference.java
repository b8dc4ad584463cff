/*
 * Shows a list of entries as a single-choice dialog with the current value preselected and no OK
 * button. Tapping a row confirms it and closes the dialog. The picked index goes to the change
 * listener, and is then stored as an int and kept as the current value.
 */
package com.ralnotro.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;

class RadioListPreference extends DialogPreference implements DialogInterface.OnClickListener {
    private CharSequence[] mEntries;
    /**
     * The index picked in the dialog, held until onDialogClosed decides whether to keep it.
     */
    private int mNewValue;
    private int mValue;

    public RadioListPreference(Context context) {
        super(context, null);
    }

    @Override // android.preference.DialogPreference
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        builder.setSingleChoiceItems(this.mEntries, this.mValue, this);
        // A null label removes the OK button, since a tap already confirms.
        builder.setPositiveButton(null, null);
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        // A tapped row (index 0 and up) counts as the positive button (-1), so closing confirms
        // it; the Cancel button (a negative code) leaves the value as it was.
        if (which >= 0) {
            super.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            this.mNewValue = which;
            // Dismissing leads to onDialogClosed, so mNewValue must already be set here.
            dialog.dismiss();
        }
    }

    @Override // android.preference.DialogPreference
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Nothing is stored if the listener rejects the index.
        if (positiveResult && callChangeListener(this.mNewValue)) {
            persistInt(this.mNewValue);
            setValue(this.mNewValue);
        }
    }

    public void setValue(int value) {
        // Only changes the preselected row; it does not persist the value.
        this.mValue = value;
    }

    public void setEntries(CharSequence[] entries) {
        this.mEntries = entries;
    }
}
