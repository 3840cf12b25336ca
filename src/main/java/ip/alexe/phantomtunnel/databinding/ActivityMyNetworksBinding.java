/*
 * Binds the activity_my_networks layout. Its ScrollView root holds a MaterialButton, a
 * LinearLayout container, a ProgressBar and two TextViews. Both inflate overloads create the view
 * tree and hand it to bind. bind fetches the five children by id in field order and throws with
 * the first missing id's name. Otherwise it builds the binding through the private constructor,
 * which only stores the references.
 */
package ip.alexe.phantomtunnel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;

import androidx.viewbinding.ViewBindings;

import ip.alexe.phantomtunnel.ResourceIds;

public final class ActivityMyNetworksBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnCreate;

  @NonNull
  public final LinearLayout networksContainer;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView textError;

  @NonNull
  public final TextView textNone;

  /**
   * Reached only from bind, so each argument has already passed a null check.
   */
  private ActivityMyNetworksBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnCreate,
      @NonNull LinearLayout networksContainer, @NonNull ProgressBar progress,
      @NonNull TextView textError, @NonNull TextView textNone) {
    this.rootView = rootView;
    this.btnCreate = btnCreate;
    this.networksContainer = networksContainer;
    this.progress = progress;
    this.textError = textError;
    this.textNone = textNone;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMyNetworksBinding inflate(@NonNull LayoutInflater inflater) {
    // The single-argument form inflates standalone with no parent, suited to an activity that sets
    // the root as its content view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMyNetworksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false here means the inflater does not attach. With attachToParent true the code adds root
    // to parent itself, which requires a non-null parent.
    View root = inflater.inflate(ResourceIds.layout.activity_my_networks, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMyNetworksBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so a missing view breaks out with its id for the error below.
    int id;
    // The order of these lookups decides which id is reported when several are missing. Reordering
    // them changes the error message, not the result when all are present.
    missingId: {
      id = ResourceIds.id.btn_create;
      MaterialButton btnCreate = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnCreate == null) {
        break missingId;
      }

      id = ResourceIds.id.networks_container;
      LinearLayout networksContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (networksContainer == null) {
        break missingId;
      }

      // This uses the same progress constant as other layouts. The search runs only beneath this
      // rootView, so it finds this layout's ProgressBar.
      id = ResourceIds.id.progress;
      ProgressBar progress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = ResourceIds.id.text_error;
      TextView textError = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textError == null) {
        break missingId;
      }

      id = ResourceIds.id.text_none;
      TextView textNone = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textNone == null) {
        break missingId;
      }

      // The ScrollView cast fixes the expected root type, and getRoot returns it under that type.
      return new ActivityMyNetworksBinding((ScrollView) rootView, btnCreate, networksContainer,
          progress, textError, textNone);
    }
    // id still holds the constant set just before the failed lookup, so the message names the
    // first view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
