/*
 * Holds typed references to the views of the activity_connection layout, built either by inflating
 * that layout or by binding a view tree that already exists. Both inflate overloads end in bind,
 * which looks up eighteen child views by id in a fixed order and either returns a binding holding
 * them all with the root, or throws naming the first id it could not find. Every reference is
 * final, so a binding stays tied to the tree it was built from; inflating again gives a new
 * binding over new views.
 */
package ip.alexe.phantomtunnel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import androidx.viewbinding.ViewBindings;

import ip.alexe.phantomtunnel.R;

/**
 * View binding for {@code activity_connection.xml}.
 */
public final class ActivityConnectionBinding {
    /**
     * Root of the bound tree; bind requires it to be a ScrollView and both getRoot and getRootView
     * hand back this same object.
     */
    @NonNull
    private final ScrollView rootView;

    /**
     * Each public field is non-null once a binding exists, because bind throws before calling the
     * constructor whenever any lookup returns null.
     */
    @NonNull
    public final MaterialButton btnLoadProfile;
    @NonNull
    public final MaterialButton btnSaveProfile;
    @NonNull
    public final CheckBox cbTls;
    @NonNull
    public final CheckBox cbTlsSkipVerify;
    @NonNull
    public final TextInputEditText etAuthProxyPort;
    @NonNull
    public final TextInputEditText etKey;
    @NonNull
    public final TextInputEditText etRealityPublicKey;
    @NonNull
    public final TextInputEditText etRealityServerName;
    @NonNull
    public final TextInputEditText etRealityShortId;
    @NonNull
    public final TextInputEditText etServer;
    @NonNull
    public final TextInputEditText etToken;
    @NonNull
    public final LinearLayout networkContainer;
    @NonNull
    public final LinearLayout networkToggles;
    @NonNull
    public final LinearLayout realityContainer;
    @NonNull
    public final Spinner spinnerNetwork;
    @NonNull
    public final Spinner spinnerObfs;
    @NonNull
    public final Spinner spinnerRealityFingerprint;
    @NonNull
    public final Spinner spinnerTransport;

    /**
     * Inflates with no parent, so the root gets no layout params from a container and is attached
     * nowhere; placing it on screen is left to the caller.
     */
    @NonNull
    public static ActivityConnectionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Same object as getRootView, widened to View.
     */
    @NonNull
    public View getRoot() {
        return rootView;
    }

    /**
     * The inflater always gets false, so parent only supplies layout params and the attach happens
     * by hand below; a true flag with a null parent therefore ends in a NullPointerException at
     * addView.
     */
    @NonNull
    public static ActivityConnectionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_connection, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding runs after the optional attach, so if a lookup fails the root stays added to
        // parent even though no binding is returned.
        return bind(root);
    }

    @NonNull
    public ScrollView getRootView() {
        return rootView;
    }

    /**
     * Only bind calls this constructor, after every lookup has succeeded; the argument order must
     * line up with the call in bind, since several parameters share a type and a swap would still
     * compile.
     */
    private ActivityConnectionBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnLoadProfile,
                                      @NonNull MaterialButton btnSaveProfile, @NonNull CheckBox cbTls,
                                      @NonNull CheckBox cbTlsSkipVerify, @NonNull TextInputEditText etAuthProxyPort,
                                      @NonNull TextInputEditText etKey, @NonNull TextInputEditText etRealityPublicKey,
                                      @NonNull TextInputEditText etRealityServerName, @NonNull TextInputEditText etRealityShortId,
                                      @NonNull TextInputEditText etServer, @NonNull TextInputEditText etToken,
                                      @NonNull LinearLayout networkContainer, @NonNull LinearLayout networkToggles,
                                      @NonNull LinearLayout realityContainer, @NonNull Spinner spinnerNetwork,
                                      @NonNull Spinner spinnerObfs, @NonNull Spinner spinnerRealityFingerprint,
                                      @NonNull Spinner spinnerTransport) {
        this.rootView = rootView;
        this.btnLoadProfile = btnLoadProfile;
        this.btnSaveProfile = btnSaveProfile;
        this.cbTls = cbTls;
        this.cbTlsSkipVerify = cbTlsSkipVerify;
        this.etAuthProxyPort = etAuthProxyPort;
        this.etKey = etKey;
        this.etRealityPublicKey = etRealityPublicKey;
        this.etRealityServerName = etRealityServerName;
        this.etRealityShortId = etRealityShortId;
        this.etServer = etServer;
        this.etToken = etToken;
        this.networkContainer = networkContainer;
        this.networkToggles = networkToggles;
        this.realityContainer = realityContainer;
        this.spinnerNetwork = spinnerNetwork;
        this.spinnerObfs = spinnerObfs;
        this.spinnerRealityFingerprint = spinnerRealityFingerprint;
        this.spinnerTransport = spinnerTransport;
    }

    /**
     * Walks the required ids one by one, writing each into the single id variable before its
     * lookup so that, when a lookup fails, the code after the labeled block still knows which id
     * it was.
     */
    @NonNull
    public static ActivityConnectionBinding bind(@NonNull View rootView) {
        int id;
        // A null lookup leaves this block through break and skips the constructor; the block is
        // otherwise left only by the return, so the code after it runs just on failure.
        missingId: {
            id = R.id.btn_load_profile;
            // A view found under this id but of another type fails the cast with
            // ClassCastException and never reaches the null check.
            MaterialButton btnLoadProfile = ((MaterialButton) ViewBindings.findChildViewById(rootView, id));
            if (btnLoadProfile == null) {
                break missingId;
            }

            id = R.id.btn_save_profile;
            MaterialButton btnSaveProfile = ((MaterialButton) ViewBindings.findChildViewById(rootView, id));
            if (btnSaveProfile == null) {
                break missingId;
            }

            id = R.id.cb_tls;
            CheckBox cbTls = ((CheckBox) ViewBindings.findChildViewById(rootView, id));
            if (cbTls == null) {
                break missingId;
            }

            id = R.id.cb_tls_skip_verify;
            CheckBox cbTlsSkipVerify = ((CheckBox) ViewBindings.findChildViewById(rootView, id));
            if (cbTlsSkipVerify == null) {
                break missingId;
            }

            id = R.id.et_auth_proxy_port;
            TextInputEditText etAuthProxyPort = ((TextInputEditText) ViewBindings.findChildViewById(rootView, id));
            if (etAuthProxyPort == null) {
                break missingId;
            }

            id = R.id.et_key;
            TextInputEditText etKey = ((TextInputEditText) ViewBindings.findChildViewById(rootView, id));
            if (etKey == null) {
                break missingId;
            }

            id = R.id.et_reality_public_key;
            TextInputEditText etRealityPublicKey = ((TextInputEditText) ViewBindings.findChildViewById(rootView, id));
            if (etRealityPublicKey == null) {
                break missingId;
            }

            id = R.id.et_reality_server_name;
            TextInputEditText etRealityServerName = ((TextInputEditText) ViewBindings.findChildViewById(rootView, id));
            if (etRealityServerName == null) {
                break missingId;
            }

            id = R.id.et_reality_short_id;
            TextInputEditText etRealityShortId = ((TextInputEditText) ViewBindings.findChildViewById(rootView, id));
            if (etRealityShortId == null) {
                break missingId;
            }

            id = R.id.et_server;
            TextInputEditText etServer = ((TextInputEditText) ViewBindings.findChildViewById(rootView, id));
            if (etServer == null) {
                break missingId;
            }

            id = R.id.et_token;
            TextInputEditText etToken = ((TextInputEditText) ViewBindings.findChildViewById(rootView, id));
            if (etToken == null) {
                break missingId;
            }

            // The three containers are cast to LinearLayout, so changing one in the layout to
            // another ViewGroup type breaks the cast here rather than the null check.
            id = R.id.network_container;
            LinearLayout networkContainer = ((LinearLayout) ViewBindings.findChildViewById(rootView, id));
            if (networkContainer == null) {
                break missingId;
            }

            id = R.id.network_toggles;
            LinearLayout networkToggles = ((LinearLayout) ViewBindings.findChildViewById(rootView, id));
            if (networkToggles == null) {
                break missingId;
            }

            id = R.id.reality_container;
            LinearLayout realityContainer = ((LinearLayout) ViewBindings.findChildViewById(rootView, id));
            if (realityContainer == null) {
                break missingId;
            }

            // Spinners are looked up last; since lookups stop at the first gap, a missing spinner
            // is reported only when every view before it was found.
            id = R.id.spinner_network;
            Spinner spinnerNetwork = ((Spinner) ViewBindings.findChildViewById(rootView, id));
            if (spinnerNetwork == null) {
                break missingId;
            }

            id = R.id.spinner_obfs;
            Spinner spinnerObfs = ((Spinner) ViewBindings.findChildViewById(rootView, id));
            if (spinnerObfs == null) {
                break missingId;
            }

            id = R.id.spinner_reality_fingerprint;
            Spinner spinnerRealityFingerprint = ((Spinner) ViewBindings.findChildViewById(rootView, id));
            if (spinnerRealityFingerprint == null) {
                break missingId;
            }

            id = R.id.spinner_transport;
            Spinner spinnerTransport = ((Spinner) ViewBindings.findChildViewById(rootView, id));
            if (spinnerTransport == null) {
                break missingId;
            }

            // The root is cast to ScrollView only after all children are found, so a root of
            // another type throws ClassCastException instead of the missing-id error.
            return new ActivityConnectionBinding((ScrollView) rootView, btnLoadProfile, btnSaveProfile, cbTls,
                    cbTlsSkipVerify, etAuthProxyPort, etKey, etRealityPublicKey,
                    etRealityServerName, etRealityShortId, etServer, etToken,
                    networkContainer, networkToggles, realityContainer, spinnerNetwork,
                    spinnerObfs, spinnerRealityFingerprint, spinnerTransport);
        }
        // Reached only through a break, so id still holds the failed lookup; for example, if every
        // view up to et_auth_proxy_port is found but et_key is absent, id is R.id.et_key and the
        // message ends with its resource name in package:type/entry form, ending id/et_key.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
