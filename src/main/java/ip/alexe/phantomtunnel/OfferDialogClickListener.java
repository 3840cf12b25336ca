package ip.alexe.phantomtunnel;

import android.content.DialogInterface;

/**
 * Dialog click listener for a {@link BypassCountry.Offer} shown in
 * {@link MainActivity}; {@code selector} picks the handler.
 */
public final class OfferDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final BypassCountry.Offer offer;
    public final int selector;

    public OfferDialogClickListener(MainActivity activity, BypassCountry.Offer offer, int selector) {
        this.selector = selector;
        this.activity = activity;
        this.offer = offer;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        // Only selector 0 reaches onBypassOfferClick, and any other value goes to
        // onBypassOfferDismiss. Both receive the same activity and offer captured at construction.
        switch (selector) {
            case 0:
                MainActivity.onBypassOfferClick(activity, offer, di, i);
                break;
            default:
                MainActivity.onBypassOfferDismiss(activity, offer, di, i);
                break;
        }
    }
}
