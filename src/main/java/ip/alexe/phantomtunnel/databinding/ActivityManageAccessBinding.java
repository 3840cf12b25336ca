/*
 * Binds the activity_manage_access layout. Its ScrollView root holds a MaterialButton, three
 * LinearLayouts, a ProgressBar and five TextViews. inflate builds the tree and calls bind. bind
 * checks each id in field order and returns a binding only when every view is found. The three
 * LinearLayout fields are containers whose children this binding never touches. Filling and
 * clearing them is left to the code holding the binding.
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

public final class ActivityManageAccessBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnRefresh;

  /**
   * Child views added here later are not tracked by the binding; only the container reference is
   * fixed.
   */
  @NonNull
  public final LinearLayout invitesContainer;

  @NonNull
  public final LinearLayout keysContainer;

  @NonNull
  public final LinearLayout ownContainer;

  @NonNull
  public final TextView ownHint;

  @NonNull
  public final TextView ownLabel;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView textError;

  @NonNull
  public final TextView textNoInvites;

  @NonNull
  public final TextView textNoKeys;

  /**
   * Every field is final and set only here. A binding therefore keeps pointing at the views it was
   * built from, even if they are later detached.
   */
  private ActivityManageAccessBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnRefresh, @NonNull LinearLayout invitesContainer,
      @NonNull LinearLayout keysContainer, @NonNull LinearLayout ownContainer,
      @NonNull TextView ownHint, @NonNull TextView ownLabel, @NonNull ProgressBar progress,
      @NonNull TextView textError, @NonNull TextView textNoInvites, @NonNull TextView textNoKeys) {
    this.rootView = rootView;
    this.btnRefresh = btnRefresh;
    this.invitesContainer = invitesContainer;
    this.keysContainer = keysContainer;
    this.ownContainer = ownContainer;
    this.ownHint = ownHint;
    this.ownLabel = ownLabel;
    this.progress = progress;
    this.textError = textError;
    this.textNoInvites = textNoInvites;
    this.textNoKeys = textNoKeys;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityManageAccessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityManageAccessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches on its own. The next branch adds the view to parent only when
    // asked, and then parent must not be null.
    View root = inflater.inflate(ResourceIds.layout.activity_manage_access, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityManageAccessBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so a missing view breaks out with its id for the error below.
    int id;
    // If the layout lacked text_error and text_no_keys, the error would name text_error, the
    // earlier of the two in this order.
    missingId: {
      id = ResourceIds.id.btn_refresh;
      MaterialButton btnRefresh = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = ResourceIds.id.invites_container;
      LinearLayout invitesContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (invitesContainer == null) {
        break missingId;
      }

      id = ResourceIds.id.keys_container;
      LinearLayout keysContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (keysContainer == null) {
        break missingId;
      }

      id = ResourceIds.id.own_container;
      LinearLayout ownContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (ownContainer == null) {
        break missingId;
      }

      id = ResourceIds.id.own_hint;
      TextView ownHint = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (ownHint == null) {
        break missingId;
      }

      id = ResourceIds.id.own_label;
      TextView ownLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (ownLabel == null) {
        break missingId;
      }

      // The progress id constant is shared with other layouts. The lookup is limited to this
      // rootView, so only this layout's ProgressBar can match.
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

      id = ResourceIds.id.text_no_invites;
      TextView textNoInvites = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textNoInvites == null) {
        break missingId;
      }

      id = ResourceIds.id.text_no_keys;
      TextView textNoKeys = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textNoKeys == null) {
        break missingId;
      }

      // The root must be a ScrollView for this cast. A wrong root type fails here even after all
      // ten views were found.
      return new ActivityManageAccessBinding((ScrollView) rootView, btnRefresh, invitesContainer,
          keysContainer, ownContainer, ownHint, ownLabel, progress, textError, textNoInvites,
          textNoKeys);
    }
    // getResourceName expects id to be a real resource. It holds one of the ResourceIds constants
    // set just before the failing lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
