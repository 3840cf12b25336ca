package ip.alexe.phantomtunnel;

import android.content.DialogInterface;

/**
 * Dialog click listener for a network in {@link MyNetworksActivity};
 * {@code selector} picks the handler.
 */
public final class NetworkDialogClickListener implements DialogInterface.OnClickListener {
    public final MyNetworksActivity activity;
    public final String idOrLink;
    public final int selector;

    public NetworkDialogClickListener(MyNetworksActivity activity, String idOrLink, int selector) {
        this.selector = selector;
        this.activity = activity;
        this.idOrLink = idOrLink;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        // Selector 0 reaches onDeleteConfirm with a network id and any other value reaches
        // onCopyInviteLink with an invite link, both captured when the listener was built.
        switch (selector) {
            case 0:
                MyNetworksActivity.onDeleteConfirm(activity, idOrLink, di, i);
                break;
            default:
                MyNetworksActivity.onCopyInviteLink(activity, idOrLink, di, i);
                break;
        }
    }
}
