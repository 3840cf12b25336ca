/*
 * Binds the text inputs, button, progress bar and text views of the activity_register layout to
 * typed final fields in one pass. The inflate overloads create the view tree from the layout and
 * hand its root to bind. bind also serves trees inflated elsewhere. It needs a ScrollView root and
 * all twelve child views. On the first id it cannot find it throws a NullPointerException naming
 * that id, so no instance ever holds a null field.
 */
package ip.alexe.phantomtunnel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.viewbinding.ViewBindings;

import ip.alexe.phantomtunnel.ResourceIds;

public final class ActivityRegisterBinding {
  /**
   * Private and returned by getRoot. The unchecked cast in bind means a root that is not a
   * ScrollView throws ClassCastException before any instance exists.
   */
  private final ScrollView rootView;

  public final MaterialButton btnRegister;

  public final TextInputEditText inputAuthProxyPort;

  public final TextInputEditText inputConfirmPassword;

  public final TextInputEditText inputEmail;

  public final TextInputEditText inputFirstName;

  public final TextInputEditText inputLastName;

  public final TextInputEditText inputPassword;

  public final TextInputEditText inputServerUrl;

  public final TextInputLayout layoutAuthProxyPort;

  public final ProgressBar progressRegister;

  public final TextView textPrivacy;

  public final TextView textRegisterStatus;

  /**
   * Reached only from bind after every lookup succeeded; it just stores the references.
   */
  private ActivityRegisterBinding(ScrollView rootView,
      MaterialButton btnRegister, TextInputEditText inputAuthProxyPort,
      TextInputEditText inputConfirmPassword, TextInputEditText inputEmail,
      TextInputEditText inputFirstName, TextInputEditText inputLastName,
      TextInputEditText inputPassword, TextInputEditText inputServerUrl,
      TextInputLayout layoutAuthProxyPort, ProgressBar progressRegister,
      TextView textPrivacy, TextView textRegisterStatus) {
    this.rootView = rootView;
    this.btnRegister = btnRegister;
    this.inputAuthProxyPort = inputAuthProxyPort;
    this.inputConfirmPassword = inputConfirmPassword;
    this.inputEmail = inputEmail;
    this.inputFirstName = inputFirstName;
    this.inputLastName = inputLastName;
    this.inputPassword = inputPassword;
    this.inputServerUrl = inputServerUrl;
    this.layoutAuthProxyPort = layoutAuthProxyPort;
    this.progressRegister = progressRegister;
    this.textPrivacy = textPrivacy;
    this.textRegisterStatus = textRegisterStatus;
  }

  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Delegates with no parent and no attaching, so the caller must attach getRoot itself.
   */
  public static ActivityRegisterBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityRegisterBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false always yields the layout root, which bind needs. When
    // attachToParent is true the root is added to parent here, after it has taken its layout
    // params from that parent.
    View root = inflater.inflate(ResourceIds.layout.activity_register, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityRegisterBinding bind(View rootView) {
    // The id of the view being looked up is kept so a missing view can be named.
    int id;
    // Breaking out of this block jumps to the throw below. id is assigned before each lookup, so
    // at that point it names the lookup that failed.
    missingId: {
      id = ResourceIds.id.btn_register;
      // Each lookup casts to the class the field expects; a view of another class under the same
      // id throws ClassCastException rather than the missing-view error.
      MaterialButton btnRegister = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      // The layout that wraps this input is looked up separately below under its own id, so both
      // the input and its wrapper must carry ids in the layout.
      id = ResourceIds.id.input_auth_proxy_port;
      TextInputEditText inputAuthProxyPort = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (inputAuthProxyPort == null) {
        break missingId;
      }

      id = ResourceIds.id.input_confirm_password;
      TextInputEditText inputConfirmPassword = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (inputConfirmPassword == null) {
        break missingId;
      }

      id = ResourceIds.id.input_email;
      TextInputEditText inputEmail = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (inputEmail == null) {
        break missingId;
      }

      id = ResourceIds.id.input_first_name;
      TextInputEditText inputFirstName = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (inputFirstName == null) {
        break missingId;
      }

      id = ResourceIds.id.input_last_name;
      TextInputEditText inputLastName = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (inputLastName == null) {
        break missingId;
      }

      id = ResourceIds.id.input_password;
      TextInputEditText inputPassword = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (inputPassword == null) {
        break missingId;
      }

      id = ResourceIds.id.input_server_url;
      TextInputEditText inputServerUrl = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (inputServerUrl == null) {
        break missingId;
      }

      // Required even though the input inside it is already bound, so a layout that keeps the
      // input but drops this id still fails bind.
      id = ResourceIds.id.layout_auth_proxy_port;
      TextInputLayout layoutAuthProxyPort = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (layoutAuthProxyPort == null) {
        break missingId;
      }

      id = ResourceIds.id.progress_register;
      ProgressBar progressRegister = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progressRegister == null) {
        break missingId;
      }

      id = ResourceIds.id.text_privacy;
      TextView textPrivacy = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textPrivacy == null) {
        break missingId;
      }

      id = ResourceIds.id.text_register_status;
      TextView textRegisterStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textRegisterStatus == null) {
        break missingId;
      }

      // All twelve lookups succeeded here, which is what lets every field be treated as non-null.
      return new ActivityRegisterBinding((ScrollView) rootView, btnRegister, inputAuthProxyPort,
          inputConfirmPassword, inputEmail, inputFirstName, inputLastName, inputPassword,
          inputServerUrl, layoutAuthProxyPort, progressRegister, textPrivacy, textRegisterStatus);
    }
    // Example: if input_email is absent, the lookups before it succeed, id is left at
    // input_email's id, and the message ends with its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
