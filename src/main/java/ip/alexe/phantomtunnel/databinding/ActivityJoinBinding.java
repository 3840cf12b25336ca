/*
 * Binds the activity_join layout into two buttons, two text inputs, a progress bar and a status
 * text under a ScrollView root. Both inflate overloads hand the new tree to bind, which fetches
 * the six children in a fixed order and returns a binding only when all are present, throwing
 * otherwise with the first id it could not find.
 */
package ip.alexe.phantomtunnel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import androidx.viewbinding.ViewBindings;

import ip.alexe.phantomtunnel.R;

/**
 * View binding for {@code activity_join.xml}.
 */
public final class ActivityJoinBinding {
    /**
     * The same ScrollView is returned by getRoot, as View, and by getRootView.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final MaterialButton btnJoin;
    @NonNull
    public final MaterialButton btnOpenApp;
    @NonNull
    public final TextInputEditText inputServer;
    @NonNull
    public final TextInputEditText inputToken;
    @NonNull
    public final ProgressBar progress;
    @NonNull
    public final TextView textStatus;

    /**
     * Delegates with a null parent and attachToParent false, so the root is neither attached nor
     * given a parent's layout params.
     */
    @NonNull
    public static ActivityJoinBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityJoinBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // Attachment is done by hand after inflating; with attachToParent true the parent must be
        // non-null or addView throws.
        View root = inflater.inflate(R.layout.activity_join, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any attach, so a failed lookup leaves the root already inside parent.
        return bind(root);
    }

    @NonNull
    public ScrollView getRootView() {
        return rootView;
    }

    /**
     * Called only from bind once every view is found; inputServer and inputToken share a type, so
     * swapping them would still compile.
     */
    private ActivityJoinBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnJoin,
                               @NonNull MaterialButton btnOpenApp, @NonNull TextInputEditText inputServer,
                               @NonNull TextInputEditText inputToken, @NonNull ProgressBar progress,
                               @NonNull TextView textStatus) {
        this.rootView = rootView;
        this.btnJoin = btnJoin;
        this.btnOpenApp = btnOpenApp;
        this.inputServer = inputServer;
        this.inputToken = inputToken;
        this.progress = progress;
        this.textStatus = textStatus;
    }

    /**
     * Each lookup writes its id before searching, so after a break that variable names the view
     * that was not found.
     */
    @NonNull
    public static ActivityJoinBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.btn_join;
            MaterialButton btnJoin = ((MaterialButton) ViewBindings.findChildViewById(rootView, id));
            if (btnJoin == null) {
                break missingId;
            }

            id = R.id.btn_open_app;
            MaterialButton btnOpenApp = ((MaterialButton) ViewBindings.findChildViewById(rootView, id));
            if (btnOpenApp == null) {
                break missingId;
            }

            id = R.id.input_server;
            TextInputEditText inputServer = ((TextInputEditText) ViewBindings.findChildViewById(rootView, id));
            if (inputServer == null) {
                break missingId;
            }

            id = R.id.input_token;
            TextInputEditText inputToken = ((TextInputEditText) ViewBindings.findChildViewById(rootView, id));
            if (inputToken == null) {
                break missingId;
            }

            // Cast to ProgressBar; a view of another type under this id throws ClassCastException
            // rather than reaching the null check.
            id = R.id.progress;
            ProgressBar progress = ((ProgressBar) ViewBindings.findChildViewById(rootView, id));
            if (progress == null) {
                break missingId;
            }

            id = R.id.text_status;
            TextView textStatus = ((TextView) ViewBindings.findChildViewById(rootView, id));
            if (textStatus == null) {
                break missingId;
            }

            // All six lookups have succeeded here; a root that is not a ScrollView still fails
            // this cast.
            return new ActivityJoinBinding((ScrollView) rootView, btnJoin, btnOpenApp, inputServer, inputToken,
                    progress, textStatus);
        }
        // With input_token absent but the first three found, id is R.id.input_token and the
        // message ends with that resource's name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
