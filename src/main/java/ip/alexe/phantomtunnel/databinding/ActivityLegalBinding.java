/*
 * Holds direct references to the views of the activity_legal layout so callers never repeat
 * findViewById. Both inflate overloads build the view tree and hand its root to bind. bind looks
 * up the two text views and passes them with the root to the private constructor. Code that
 * already has an inflated tree can call bind directly.
 */
package ip.alexe.phantomtunnel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;

import ip.alexe.phantomtunnel.ResourceIds;

public final class ActivityLegalBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvLegalBody;

  @NonNull
  public final TextView tvLegalTitle;

  /**
   * Private, so bind is the only way in, and bind reaches this call only after both lookups
   * returned non-null views.
   */
  private ActivityLegalBinding(@NonNull LinearLayout rootView, @NonNull TextView tvLegalBody,
      @NonNull TextView tvLegalTitle) {
    this.rootView = rootView;
    this.tvLegalBody = tvLegalBody;
    this.tvLegalTitle = tvLegalTitle;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLegalBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the inflater has no container to build layout params from, so the root's
    // layout_ attributes are not applied until it is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLegalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops the inflater from attaching, so parent only supplies layout params; the
    // addView below does the attaching.
    View root = inflater.inflate(ResourceIds.layout.activity_legal, parent, false);
    // A true flag needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLegalBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so a missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = ResourceIds.id.tv_legal_body;
      TextView tvLegalBody = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvLegalBody == null) {
        break missingId;
      }

      id = ResourceIds.id.tv_legal_title;
      TextView tvLegalTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvLegalTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ActivityLegalBinding((LinearLayout) rootView, tvLegalBody, tvLegalTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
