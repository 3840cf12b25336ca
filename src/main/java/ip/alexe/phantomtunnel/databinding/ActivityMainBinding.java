/*
 * Binds the activity_main layout. Its FrameLayout root holds an image button, two LinearLayouts,
 * three TextViews and two ComposeViews. inflate creates the tree and calls bind. bind resolves
 * each view by id in field order, throws on the first miss, and otherwise passes them all to the
 * private constructor. Once built, the binding is only a holder of final references; it adds no
 * listeners or state of its own.
 */
package ip.alexe.phantomtunnel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.compose.ui.platform.ComposeView;

import androidx.viewbinding.ViewBindings;

import ip.alexe.phantomtunnel.ResourceIds;

public final class ActivityMainBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatImageButton btnAccountMenu;

  @NonNull
  public final LinearLayout cardStatus;

  /**
   * ComposeView is a regular Android View that hosts Jetpack Compose content. This binding only
   * stores the reference and sets no content on it.
   */
  @NonNull
  public final ComposeView lens;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final LinearLayout updateBanner;

  @NonNull
  public final TextView updateBannerAction;

  @NonNull
  public final TextView updateBannerTitle;

  @NonNull
  public final ComposeView usage;

  /**
   * Private; only bind constructs instances, after checking every argument for null.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatImageButton btnAccountMenu, @NonNull LinearLayout cardStatus,
      @NonNull ComposeView lens, @NonNull TextView tvStatus, @NonNull LinearLayout updateBanner,
      @NonNull TextView updateBannerAction, @NonNull TextView updateBannerTitle,
      @NonNull ComposeView usage) {
    this.rootView = rootView;
    this.btnAccountMenu = btnAccountMenu;
    this.cardStatus = cardStatus;
    this.lens = lens;
    this.tvStatus = tvStatus;
    this.updateBanner = updateBanner;
    this.updateBannerAction = updateBannerAction;
    this.updateBannerTitle = updateBannerTitle;
    this.usage = usage;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach. parent, if given, only supplies layout params, and attachment
    // happens through the explicit addView.
    View root = inflater.inflate(ResourceIds.layout.activity_main, parent, false);
    // With attachToParent true, parent must be non-null, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so a missing view breaks out with its id for the error below.
    int id;
    // Each lookup searches beneath rootView, not rootView itself, so every id here must belong to
    // a descendant of the FrameLayout.
    missingId: {
      id = ResourceIds.id.btn_account_menu;
      AppCompatImageButton btnAccountMenu =
          (AppCompatImageButton) ViewBindings.findChildViewById(rootView, id);
      if (btnAccountMenu == null) {
        break missingId;
      }

      // card_status is typed as LinearLayout, so a different container class under this id would
      // fail the cast before the null check.
      id = ResourceIds.id.card_status;
      LinearLayout cardStatus = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (cardStatus == null) {
        break missingId;
      }

      id = ResourceIds.id.lens;
      ComposeView lens = (ComposeView) ViewBindings.findChildViewById(rootView, id);
      if (lens == null) {
        break missingId;
      }

      id = ResourceIds.id.tv_status;
      TextView tvStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // update_banner and its action and title views are three separate lookups. Each must exist
      // on its own even if one sits inside another.
      id = ResourceIds.id.update_banner;
      LinearLayout updateBanner = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (updateBanner == null) {
        break missingId;
      }

      id = ResourceIds.id.update_banner_action;
      TextView updateBannerAction = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (updateBannerAction == null) {
        break missingId;
      }

      id = ResourceIds.id.update_banner_title;
      TextView updateBannerTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (updateBannerTitle == null) {
        break missingId;
      }

      id = ResourceIds.id.usage;
      ComposeView usage = (ComposeView) ViewBindings.findChildViewById(rootView, id);
      if (usage == null) {
        break missingId;
      }

      // The FrameLayout cast ties this binding to a layout whose root is a FrameLayout, the same
      // type getRoot returns.
      return new ActivityMainBinding((FrameLayout) rootView, btnAccountMenu, cardStatus, lens,
          tvStatus, updateBanner, updateBannerAction, updateBannerTitle, usage);
    }
    // Example: if only usage were absent, all seven earlier lookups would pass, id would hold the
    // usage id, and the message would carry that resource's full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
