/*
 * Binds the activity_split_tunnel layout into one object: a LinearLayout root holding an apps
 * container, a search field and a progress bar. Both inflate methods end in bind. bind fetches the
 * three views in order and builds the binding only when none of them is missing; otherwise it
 * throws, naming the first absent id.
 */
package ip.alexe.phantomtunnel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;

import androidx.viewbinding.ViewBindings;

import ip.alexe.phantomtunnel.R;

public final class ActivitySplitTunnelBinding {
   @NonNull
   private final LinearLayout rootView;

   @NonNull
   public final LinearLayout appsContainer;

   @NonNull
   public final TextInputEditText inputSearch;

   @NonNull
   public final ProgressBar progress;

   @NonNull
   public static ActivitySplitTunnelBinding inflate(@NonNull final LayoutInflater inflater) {
      return inflate(inflater, (ViewGroup)null, false);
   }

   @NonNull
   public static ActivitySplitTunnelBinding inflate(@NonNull final LayoutInflater inflater,
       @Nullable final ViewGroup parent, final boolean attachToParent) {
      // The parent is passed but the view is not attached. This lets the root take layout
      // parameters from the parent while still returning the root itself for binding.
      final View root = inflater.inflate(R.layout.activity_split_tunnel, parent, false);
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
   }

   private ActivitySplitTunnelBinding(@NonNull final LinearLayout rootView,
       @NonNull final LinearLayout appsContainer, @NonNull final TextInputEditText inputSearch,
       @NonNull final ProgressBar progress) {
      this.rootView = rootView;
      this.appsContainer = appsContainer;
      this.inputSearch = inputSearch;
      this.progress = progress;
   }

   @NonNull
   public LinearLayout getRoot() {
      return rootView;
   }

   /**
    * The id variable tracks the current lookup, so the shared throw below can name whichever view
    * was not found. A root that is not a LinearLayout fails on the final cast instead.
    */
   @NonNull
   public static ActivitySplitTunnelBinding bind(@NonNull View rootView) {
      int id;
      missingId: {
        id = R.id.apps_container;
        final LinearLayout appsContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (appsContainer == null) {
          break missingId;
        }

        id = R.id.input_search;
        final TextInputEditText inputSearch = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
        if (inputSearch == null) {
          break missingId;
        }

        // The same R.id.progress is used by the share access binding. Each bind searches only
        // under its own rootView, so the shared id does not clash.
        id = R.id.progress;
        final ProgressBar progress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
        if (progress == null) {
          break missingId;
        }

        // Reached only after all three lookups succeed.
        return new ActivitySplitTunnelBinding((LinearLayout) rootView, appsContainer, inputSearch,
            progress);
      }
      final String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
