/*
 * Binds the activity_hotspot_share layout, turning it into five typed child views plus its
 * ScrollView root. Inflating leads straight to bind, which fetches each child by id in a fixed
 * order and throws, naming the id, at the first one it cannot find.
 */
package ip.alexe.phantomtunnel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;

import ip.alexe.phantomtunnel.R;

/**
 * View binding for {@code activity_hotspot_share.xml}.
 */
public final class ActivityHotspotShareBinding {
    /**
     * The root given to bind, cast to ScrollView; returned by both getRoot and getRootView.
     */
    @NonNull
    private final ScrollView rootView;

    /**
     * Bound as TextView, so a view of any TextView subclass under this id, such as a Button,
     * passes the cast in bind.
     */
    @NonNull
    public final TextView btnHotspotShareCopy;
    @NonNull
    public final TextView btnHotspotShareNewPass;
    @NonNull
    public final CheckBox cbHotspotShare;
    @NonNull
    public final TextView tvHotspotShareLogin;
    @NonNull
    public final TextView tvHotspotShareStatus;

    /**
     * Inflates without a parent and leaves attaching to the caller.
     */
    @NonNull
    public static ActivityHotspotShareBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityHotspotShareBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                      boolean attachToParent) {
        // The inflater never attaches; that happens by hand below, so a true attachToParent with a
        // null parent throws at addView.
        View root = inflater.inflate(R.layout.activity_hotspot_share, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public ScrollView getRootView() {
        return rootView;
    }

    private ActivityHotspotShareBinding(@NonNull ScrollView rootView, @NonNull TextView btnHotspotShareCopy,
                                        @NonNull TextView btnHotspotShareNewPass, @NonNull CheckBox cbHotspotShare,
                                        @NonNull TextView tvHotspotShareLogin, @NonNull TextView tvHotspotShareStatus) {
        this.rootView = rootView;
        this.btnHotspotShareCopy = btnHotspotShareCopy;
        this.btnHotspotShareNewPass = btnHotspotShareNewPass;
        this.cbHotspotShare = cbHotspotShare;
        this.tvHotspotShareLogin = tvHotspotShareLogin;
        this.tvHotspotShareStatus = tvHotspotShareStatus;
    }

    /**
     * Each lookup sets id first, so a failure can be traced back to its exact view after the
     * labeled block is left.
     */
    @NonNull
    public static ActivityHotspotShareBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // A null result breaks out; a view of a type outside TextView would throw
            // ClassCastException before that check.
            id = R.id.btn_hotspot_share_copy;
            TextView btnHotspotShareCopy = ((TextView) ViewBindings.findChildViewById(rootView, id));
            if (btnHotspotShareCopy == null) {
                break missingId;
            }

            id = R.id.btn_hotspot_share_new_pass;
            TextView btnHotspotShareNewPass = ((TextView) ViewBindings.findChildViewById(rootView, id));
            if (btnHotspotShareNewPass == null) {
                break missingId;
            }

            id = R.id.cb_hotspot_share;
            CheckBox cbHotspotShare = ((CheckBox) ViewBindings.findChildViewById(rootView, id));
            if (cbHotspotShare == null) {
                break missingId;
            }

            id = R.id.tv_hotspot_share_login;
            TextView tvHotspotShareLogin = ((TextView) ViewBindings.findChildViewById(rootView, id));
            if (tvHotspotShareLogin == null) {
                break missingId;
            }

            id = R.id.tv_hotspot_share_status;
            TextView tvHotspotShareStatus = ((TextView) ViewBindings.findChildViewById(rootView, id));
            if (tvHotspotShareStatus == null) {
                break missingId;
            }

            // Reached only when all five children exist; a root that is not a ScrollView fails
            // this cast.
            return new ActivityHotspotShareBinding((ScrollView) rootView, btnHotspotShareCopy, btnHotspotShareNewPass,
                    cbHotspotShare, tvHotspotShareLogin, tvHotspotShareStatus);
        }
        // Built from the id of the first failed lookup; with cb_hotspot_share absent, for example,
        // the message ends with its resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
