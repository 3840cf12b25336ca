package ip.alexe.phantomtunnel;

import android.content.DialogInterface;

/**
 * Dialog click listener for a network in {@link MyNetworksActivity};
 * {@code selector} picks the handler.
 */
public final class NetworkDialogClickListener implements DialogInterface.OnClickListener {
    public final MyNetworksActivity activity;
    public final String networkName;
    public final int selector;

    public NetworkDialogClickListener(MyNetworksActivity activity, String networkName, int selector) {
        this.selector = selector;
        this.activity = activity;
        this.networkName = networkName;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        // Selector 0 reaches onDeleteConfirm and any other value reaches onCopyInviteLink. Both
        // get the network name captured when the listener was built, not one read at click time.
        switch (selector) {
            case 0:
                MyNetworksActivity.onDeleteConfirm(activity, networkName, di, i);
                break;
            default:
                MyNetworksActivity.onCopyInviteLink(activity, networkName, di, i);
                break;
        }
    }
}
