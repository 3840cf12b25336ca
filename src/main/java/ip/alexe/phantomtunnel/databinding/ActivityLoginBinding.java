/*
 * Binds the activity_login layout, which has a ScrollView root holding three MaterialButtons, five
 * TextInputEditTexts, a TextInputLayout, a ProgressBar and five TextViews. inflate creates the
 * tree and calls bind. bind finds each view by id in field order, stops at the first one that is
 * absent, and throws with that view's resource name. When every lookup succeeds, the private
 * constructor stores the views in final public fields. Callers read these fields and the root from
 * getRoot for as long as the binding is kept.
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
import com.google.android.material.textfield.TextInputLayout;

import androidx.viewbinding.ViewBindings;

import ip.alexe.phantomtunnel.ResourceIds;

public final class ActivityLoginBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnGoogleSignin;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final MaterialButton btnVerifyTotp;

  @NonNull
  public final TextInputEditText inputAuthProxyPort;

  @NonNull
  public final TextInputEditText inputEmail;

  @NonNull
  public final TextInputEditText inputPassword;

  @NonNull
  public final TextInputEditText inputServerUrl;

  @NonNull
  public final TextInputEditText inputTotp;

  @NonNull
  public final TextInputLayout layoutAuthProxyPort;

  @NonNull
  public final ProgressBar progressLogin;

  @NonNull
  public final TextView textAddDevice;

  @NonNull
  public final TextView textCreateAccount;

  @NonNull
  public final TextView textHaveInvite;

  @NonNull
  public final TextView textLoginStatus;

  @NonNull
  public final TextView textPrivacy;

  /**
   * Parameter order must match the argument order in bind's constructor call. Adjacent arguments
   * share a type, so a swap would still compile but would wire the wrong view to a field.
   */
  private ActivityLoginBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnGoogleSignin, @NonNull MaterialButton btnLogin,
      @NonNull MaterialButton btnVerifyTotp, @NonNull TextInputEditText inputAuthProxyPort,
      @NonNull TextInputEditText inputEmail, @NonNull TextInputEditText inputPassword,
      @NonNull TextInputEditText inputServerUrl, @NonNull TextInputEditText inputTotp,
      @NonNull TextInputLayout layoutAuthProxyPort, @NonNull ProgressBar progressLogin,
      @NonNull TextView textAddDevice, @NonNull TextView textCreateAccount,
      @NonNull TextView textHaveInvite, @NonNull TextView textLoginStatus,
      @NonNull TextView textPrivacy) {
    this.rootView = rootView;
    this.btnGoogleSignin = btnGoogleSignin;
    this.btnLogin = btnLogin;
    this.btnVerifyTotp = btnVerifyTotp;
    this.inputAuthProxyPort = inputAuthProxyPort;
    this.inputEmail = inputEmail;
    this.inputPassword = inputPassword;
    this.inputServerUrl = inputServerUrl;
    this.inputTotp = inputTotp;
    this.layoutAuthProxyPort = layoutAuthProxyPort;
    this.progressLogin = progressLogin;
    this.textAddDevice = textAddDevice;
    this.textCreateAccount = textCreateAccount;
    this.textHaveInvite = textHaveInvite;
    this.textLoginStatus = textLoginStatus;
    this.textPrivacy = textPrivacy;
  }

  /**
   * Returns the ScrollView that bind received. An activity typically passes this to
   * setContentView.
   */
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching. The root is created standalone, and its
    // layout_ attributes take effect only once a container gives it layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching. parent, when given, is used only to generate layout
    // params for the root.
    View root = inflater.inflate(ResourceIds.layout.activity_login, parent, false);
    // attachToParent true with a null parent would fail at this addView call, so callers must pair
    // them.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any inflated activity_login root. Lookups search the views beneath rootView, so a view
   * with the right id elsewhere in the window is not picked up.
   */
  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so a missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = ResourceIds.id.btn_google_signin;
      // The casts use Material Components types. If a layout view with this id were a plain
      // Button, the cast would throw ClassCastException, not the missing-view error.
      MaterialButton btnGoogleSignin = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnGoogleSignin == null) {
        break missingId;
      }

      id = ResourceIds.id.btn_login;
      MaterialButton btnLogin = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = ResourceIds.id.btn_verify_totp;
      MaterialButton btnVerifyTotp = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnVerifyTotp == null) {
        break missingId;
      }

      id = ResourceIds.id.input_auth_proxy_port;
      // The cast is split over two lines only for length. The null check that follows works the
      // same as for the other fields.
      TextInputEditText inputAuthProxyPort =
          (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (inputAuthProxyPort == null) {
        break missingId;
      }

      id = ResourceIds.id.input_email;
      TextInputEditText inputEmail = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (inputEmail == null) {
        break missingId;
      }

      id = ResourceIds.id.input_password;
      TextInputEditText inputPassword =
          (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (inputPassword == null) {
        break missingId;
      }

      id = ResourceIds.id.input_server_url;
      TextInputEditText inputServerUrl =
          (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (inputServerUrl == null) {
        break missingId;
      }

      id = ResourceIds.id.input_totp;
      TextInputEditText inputTotp = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (inputTotp == null) {
        break missingId;
      }

      // The TextInputLayout has its own id and is looked up separately from inputAuthProxyPort.
      // Both must be present, or the binding fails at whichever one is missing first.
      id = ResourceIds.id.layout_auth_proxy_port;
      TextInputLayout layoutAuthProxyPort =
          (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (layoutAuthProxyPort == null) {
        break missingId;
      }

      // ProgressBar is fetched like any other view; a missing progress_login stops binding just as
      // a missing button would.
      id = ResourceIds.id.progress_login;
      ProgressBar progressLogin = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progressLogin == null) {
        break missingId;
      }

      id = ResourceIds.id.text_add_device;
      TextView textAddDevice = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textAddDevice == null) {
        break missingId;
      }

      id = ResourceIds.id.text_create_account;
      TextView textCreateAccount = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textCreateAccount == null) {
        break missingId;
      }

      id = ResourceIds.id.text_have_invite;
      TextView textHaveInvite = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textHaveInvite == null) {
        break missingId;
      }

      id = ResourceIds.id.text_login_status;
      TextView textLoginStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textLoginStatus == null) {
        break missingId;
      }

      id = ResourceIds.id.text_privacy;
      TextView textPrivacy = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textPrivacy == null) {
        break missingId;
      }

      // The root is cast to ScrollView. A layout whose root is another type would throw
      // ClassCastException here after all 15 lookups had passed.
      return new ActivityLoginBinding((ScrollView) rootView, btnGoogleSignin, btnLogin, btnVerifyTotp,
          inputAuthProxyPort, inputEmail, inputPassword, inputServerUrl, inputTotp,
          layoutAuthProxyPort, progressLogin, textAddDevice, textCreateAccount, textHaveInvite,
          textLoginStatus, textPrivacy);
    }
    // Reached only through a break, so id still holds the constant of the first view that was not
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
