/*
 * Routes a dialog button click to one of six static MainActivity handlers, chosen by the selector
 * fixed at construction, and passes each the captured activity, the dialog and the clicked index.
 */
package ip.alexe.phantomtunnel;

import android.content.DialogInterface;

/**
 * Dialog click listener for {@link MainActivity}; {@code selector} picks the
 * handler that receives the click.
 */
public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int selector;

    public MainDialogClickListener(MainActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        // Values 0 to 4 each name one handler; every other value, negatives included, falls
        // through to confirmOfferPay, so a new handler needs its own case rather than a new
        // number.
        switch (selector) {
            case 0:
                MainActivity.onInstallOtherClicked(activity, di, i);
                break;
            case 1:
                MainActivity.onBypassAdviceChoice(activity, di, i);
                break;
            case 2:
                MainActivity.confirmDeleteAccount(activity, di, i);
                break;
            case 3:
                MainActivity.confirmClearUsage(activity, di, i);
                break;
            case 4:
                MainActivity.onBypassContentsClick(activity, di, i);
                break;
            default:
                MainActivity.confirmOfferPay(activity, di, i);
                break;
        }
    }
}
