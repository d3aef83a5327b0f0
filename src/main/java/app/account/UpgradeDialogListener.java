/*
 * Handles the three buttons of the upgrade dialog shown by Upgrade: the positive button opens
 * Order to pay the subscription's order, the neutral button opens Subscription, and the negative
 * button only closes the dialog.
 */
package app.account;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import app.billing.MessageDialog;

import lorsadex.app.Order;
import lorsadex.app.R;
import lorsadex.app.Subscription;
import lorsadex.app.Upgrade;

public class UpgradeDialogListener implements MessageDialog.DialogListener {

    public final Upgrade upgrade;

    public UpgradeDialogListener(Upgrade upgrade) {
        this.upgrade = upgrade;
    }

    @Override
    public void onNeutralClick(Dialog dialog, View view) {
        // Each handler closes upgrade.messageDialog rather than the dialog argument; both leaving
        // paths start the next screen, apply a fade transition and finish Upgrade.
        upgrade.messageDialog.dismiss();
        Intent i = new Intent(upgrade.mContext, Subscription.class);
        upgrade.startActivity(i);
        upgrade.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        upgrade.finish();
    }

    @Override
    public void onPositiveClick(Dialog dialog, View view) {
        Intent intent = new Intent(upgrade, Order.class);
        // Order receives the subscription's order to pay under the "order_id" key, with
        // isSubscription set to true.
        intent.putExtra("order_id", upgrade.userSubscription.orderId);
        intent.putExtra("isSubscription", true);
        upgrade.messageDialog.dismiss();
        upgrade.startActivity(intent);
        upgrade.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        upgrade.finish();
    }

    @Override
    public void onNegativeClick(Dialog dialog, View view) {
        // Upgrade stays open here.
        upgrade.messageDialog.dismiss();
    }
}
