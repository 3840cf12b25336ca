package ip.alexe.phantomtunnel;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Dialog click listener for a text input in {@link MyNetworksActivity}. The
 * constructor's parameter order selects the handler.
 */
public final class NetworkEditDialogClickListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final MyNetworksActivity activity;
    public final String networkId;
    public final String networkName;
    public final int selector;

    /**
     * Putting the activity second selects onInviteConfirm (selector 1).
     */
    public NetworkEditDialogClickListener(EditText input, MyNetworksActivity activity, String networkId, String networkName) {
        this.selector = 1;
        this.input = input;
        this.activity = activity;
        this.networkId = networkId;
        this.networkName = networkName;
    }

    /**
     * Putting the activity third selects onRenameConfirm (selector 0). Reordering the arguments of
     * a call changes the handler, not just the field layout.
     */
    public NetworkEditDialogClickListener(EditText input, String networkId, MyNetworksActivity activity, String networkName) {
        this.selector = 0;
        this.input = input;
        this.networkId = networkId;
        this.activity = activity;
        this.networkName = networkName;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        // Both handlers receive networkId and networkName in the same order, whichever constructor
        // set them.
        switch (selector) {
            case 0:
                MyNetworksActivity.onRenameConfirm(input, activity, networkId, networkName, di, i);
                break;
            default:
                MyNetworksActivity.onInviteConfirm(input, activity, networkId, networkName, di, i);
                break;
        }
    }
}
