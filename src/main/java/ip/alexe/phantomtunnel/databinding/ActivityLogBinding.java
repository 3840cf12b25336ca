/*
 * Wraps the activity_log layout: a LinearLayout root with a ScrollView and three TextViews found
 * beneath it. inflate builds the tree and defers to bind. bind fetches the four views in a fixed
 * order and either returns a filled binding or throws on the first one it cannot find.
 */
package ip.alexe.phantomtunnel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;

import ip.alexe.phantomtunnel.ResourceIds;

public final class ActivityLogBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnLogCopy;

  @NonNull
  public final TextView btnLogShare;

  @NonNull
  public final ScrollView logScroll;

  @NonNull
  public final TextView tvLog;

  private ActivityLogBinding(@NonNull LinearLayout rootView, @NonNull TextView btnLogCopy,
      @NonNull TextView btnLogShare, @NonNull ScrollView logScroll, @NonNull TextView tvLog) {
    this.rootView = rootView;
    this.btnLogCopy = btnLogCopy;
    this.btnLogShare = btnLogShare;
    this.logScroll = logScroll;
    this.tvLog = tvLog;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself. With attachToParent true, parent must be
    // non-null, because the view is added through parent.addView.
    View root = inflater.inflate(ResourceIds.layout.activity_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLogBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so a missing view breaks out with its id for the error below.
    int id;
    // The lookups run in field order. If both btn_log_share and tv_log were absent, the loop would
    // stop at btn_log_share and the error would name only that one.
    missingId: {
      id = ResourceIds.id.btn_log_copy;
      TextView btnLogCopy = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (btnLogCopy == null) {
        break missingId;
      }

      id = ResourceIds.id.btn_log_share;
      TextView btnLogShare = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (btnLogShare == null) {
        break missingId;
      }

      id = ResourceIds.id.log_scroll;
      // Only null is checked. A view of another type carrying the log_scroll id would fail this
      // cast with ClassCastException rather than the NullPointerException below.
      ScrollView logScroll = (ScrollView) ViewBindings.findChildViewById(rootView, id);
      if (logScroll == null) {
        break missingId;
      }

      id = ResourceIds.id.tv_log;
      TextView tvLog = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvLog == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast, matching the type that getRoot returns.
      return new ActivityLogBinding((LinearLayout) rootView, btnLogCopy, btnLogShare, logScroll,
          tvLog);
    }
    // getResourceName turns the int id into its full package:type/name form, so the message names
    // the layout id that was missing rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
