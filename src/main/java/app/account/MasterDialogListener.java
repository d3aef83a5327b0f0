/*
 * Dialog listener tied to one master: the positive button closes the dialog and asks the fragment
 * to share that master, the negative button only closes it, and the neutral button does nothing.
 */
package app.account;

import android.app.Dialog;
import android.view.View;

import app.billing.MessageDialog;

public class MasterDialogListener implements MessageDialog.DialogListener {

    public final MastersFragment fragment;
    public final Master master;

    public MasterDialogListener(MastersFragment fragment, Master master) {
        this.fragment = fragment;
        this.master = master;
    }

    @Override
    public void onPositiveClick(Dialog dialog, View view) {
        dialog.dismiss();
        fragment.shareMaster(master);
    }

    @Override
    public void onNegativeClick(Dialog dialog, View view) {
        dialog.dismiss();
    }

    @Override
    public void onNeutralClick(Dialog dialog, View view) {

    }
}
