package ip.alexe.phantomtunnel;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.List;

/**
 * Dialog click listener shared by {@link MainActivity} and
 * {@link MyNetworksActivity}. {@code first}/{@code second}/{@code third} are
 * held as {@code Object} and cast to the types the selected handler expects.
 */
public final class MultiDialogClickListener implements DialogInterface.OnClickListener {
    public final int selector;
    public final Object first;
    public final Object second;
    public final Object third;

    public MultiDialogClickListener(Object first, Object second, Object third, int selector) {
        this.selector = selector;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        // The casts run only when the dialog is clicked. Arguments passed in the wrong order or of
        // the wrong type fail with ClassCastException then, not at construction, and null values
        // pass every cast.
        switch (selector) {
            case 0:
                MainActivity.onBypassAdvicePick((List) first, (MainActivity) second, (boolean[]) third, di, i);
                break;
            case 1:
                MyNetworksActivity.onShareInvite((MyNetworksActivity) first, (String) second, (String) third, di, i);
                break;
            // Every selector other than 0 and 1 lands here.
            default:
                MyNetworksActivity.onCreateConfirm((EditText) first, (RadioButton) second, (MyNetworksActivity) third, di, i);
                break;
        }
    }
}
