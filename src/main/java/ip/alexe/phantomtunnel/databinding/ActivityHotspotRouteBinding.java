/*
 * Binds the activity_hotspot_route layout: inflate produces the tree and bind fetches a button, a
 * checkbox, a text input and three text views from it in a fixed order. Either every lookup
 * succeeds and a binding holding all six plus the ScrollView root is returned, or a
 * NullPointerException names the first id that was not found.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import androidx.viewbinding.ViewBindings;

import ip.alexe.phantomtunnel.R;

/**
 * View binding for {@code activity_hotspot_route.xml}.
 */
public final class ActivityHotspotRouteBinding {
    /**
     * Always the ScrollView passed to bind; getRoot and getRootView both return it.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final MaterialButton btnDetectAp;
    @NonNull
    public final CheckBox cbHotspotRouteEnabled;
    @NonNull
    public final TextInputEditText inputApIface;
    @NonNull
    public final TextView tvRootStatus;
    @NonNull
    public final TextView tvStatusLog;
    @NonNull
    public final TextView tvTunIface;

    /**
     * Shortcut for inflating with no parent and no attach.
     */
    @NonNull
    public static ActivityHotspotRouteBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityHotspotRouteBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                      boolean attachToParent) {
        // Passing false here lets parent shape layout params without attaching; attachToParent
        // true then requires a non-null parent, or addView throws.
        View root = inflater.inflate(R.layout.activity_hotspot_route, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public ScrollView getRootView() {
        return rootView;
    }

    private ActivityHotspotRouteBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnDetectAp,
                                        @NonNull CheckBox cbHotspotRouteEnabled,
                                        @NonNull TextInputEditText inputApIface, @NonNull TextView tvRootStatus,
                                        @NonNull TextView tvStatusLog, @NonNull TextView tvTunIface) {
        this.rootView = rootView;
        this.btnDetectAp = btnDetectAp;
        this.cbHotspotRouteEnabled = cbHotspotRouteEnabled;
        this.inputApIface = inputApIface;
        this.tvRootStatus = tvRootStatus;
        this.tvStatusLog = tvStatusLog;
        this.tvTunIface = tvTunIface;
    }

    /**
     * Lookups run in declaration order and stop at the first null, so at most one missing id is
     * ever reported even when several are absent.
     */
    @NonNull
    public static ActivityHotspotRouteBinding bind(@NonNull View rootView) {
        int id;
        // Breaking out of this labeled block is the only way to reach the error path below it.
        missingId: {
            id = R.id.btn_detect_ap;
            MaterialButton btnDetectAp = ((MaterialButton) ViewBindings.findChildViewById(rootView, id));
            if (btnDetectAp == null) {
                break missingId;
            }

            id = R.id.cb_hotspot_route_enabled;
            CheckBox cbHotspotRouteEnabled = ((CheckBox) ViewBindings.findChildViewById(rootView, id));
            if (cbHotspotRouteEnabled == null) {
                break missingId;
            }

            id = R.id.input_ap_iface;
            TextInputEditText inputApIface = ((TextInputEditText) ViewBindings.findChildViewById(rootView, id));
            if (inputApIface == null) {
                break missingId;
            }

            id = R.id.tv_root_status;
            TextView tvRootStatus = ((TextView) ViewBindings.findChildViewById(rootView, id));
            if (tvRootStatus == null) {
                break missingId;
            }

            id = R.id.tv_status_log;
            TextView tvStatusLog = ((TextView) ViewBindings.findChildViewById(rootView, id));
            if (tvStatusLog == null) {
                break missingId;
            }

            id = R.id.tv_tun_iface;
            TextView tvTunIface = ((TextView) ViewBindings.findChildViewById(rootView, id));
            if (tvTunIface == null) {
                break missingId;
            }

            // The ScrollView cast happens only after all six children are found, so a differently
            // typed root fails with ClassCastException.
            return new ActivityHotspotRouteBinding((ScrollView) rootView, btnDetectAp, cbHotspotRouteEnabled,
                    inputApIface, tvRootStatus, tvStatusLog, tvTunIface);
        }
        // id still holds the lookup that broke the block; if tv_status_log is absent after the
        // first four were found, the message ends with the resource name of tv_status_log.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
