/*
 * Gives typed, final references to the views of the activity_pay layout, so callers read fields
 * instead of repeating id lookups. Both inflate overloads build the view tree from that layout and
 * pass its root to bind. bind can also be called directly on a tree inflated elsewhere, and it is
 * the only place an instance is created. bind looks up every required id in a fixed order and
 * stops at the first one it cannot find, throwing a NullPointerException that names it. Because of
 * that check, every field of a constructed binding is non-null and needs no null test.
 */
package ip.alexe.phantomtunnel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import androidx.viewbinding.ViewBindings;

import ip.alexe.phantomtunnel.ResourceIds;

public final class ActivityPayBinding {
  /**
   * Exposed only through getRoot. bind casts the root to ScrollView, so a layout whose root is
   * another view class fails there with a ClassCastException.
   */
  private final ScrollView rootView;

  public final LinearLayout amountGroup;

  public final TextView bannerNotConfigured;

  public final MaterialButton btnIntentTime;

  public final MaterialButton btnIntentWallet;

  public final MaterialButton btnPay;

  public final MaterialButton btnStartOver;

  public final MaterialButton btnWatchAd;

  public final LinearLayout intentGroup;

  public final TextView labelChoice;

  public final TextView labelPayWith;

  public final LinearLayout methodGroup;

  public final LinearLayout packGroup;

  public final TextView textBalance;

  public final TextView textStatus;

  public final TextView textUntil;

  /**
   * Private, so bind, which has already checked every view, is the only way to build an instance;
   * the constructor only stores its arguments.
   */
  private ActivityPayBinding(ScrollView rootView, LinearLayout amountGroup,
      TextView bannerNotConfigured, MaterialButton btnIntentTime,
      MaterialButton btnIntentWallet, MaterialButton btnPay,
      MaterialButton btnStartOver, MaterialButton btnWatchAd,
      LinearLayout intentGroup, TextView labelChoice,
      TextView labelPayWith, LinearLayout methodGroup,
      LinearLayout packGroup, TextView textBalance, TextView textStatus,
      TextView textUntil) {
    this.rootView = rootView;
    this.amountGroup = amountGroup;
    this.bannerNotConfigured = bannerNotConfigured;
    this.btnIntentTime = btnIntentTime;
    this.btnIntentWallet = btnIntentWallet;
    this.btnPay = btnPay;
    this.btnStartOver = btnStartOver;
    this.btnWatchAd = btnWatchAd;
    this.intentGroup = intentGroup;
    this.labelChoice = labelChoice;
    this.labelPayWith = labelPayWith;
    this.methodGroup = methodGroup;
    this.packGroup = packGroup;
    this.textBalance = textBalance;
    this.textStatus = textStatus;
    this.textUntil = textUntil;
  }

  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a parent and stays detached
   * until the caller attaches it.
   */
  public static ActivityPayBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityPayBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout root itself rather than the parent, while
    // a non-null parent still supplies the root's layout params. Attaching by hand afterwards
    // means bind always receives the layout root, whichever way attachToParent is set.
    View root = inflater.inflate(ResourceIds.layout.activity_pay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityPayBinding bind(View rootView) {
    // The id of the view being looked up is kept so a missing view can be named.
    int id;
    // A failed lookup breaks out of this labeled block. That skips the return and falls through to
    // the throw below, with id still holding the id that was not found.
    missingId: {
      id = ResourceIds.id.amount_group;
      // Lookups run in this fixed order, so when several views are absent only the first one in
      // this order is reported. If a view exists under the id but is of another class, the cast
      // throws ClassCastException instead of reaching the null check.
      LinearLayout amountGroup = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (amountGroup == null) {
        break missingId;
      }

      id = ResourceIds.id.banner_not_configured;
      TextView bannerNotConfigured = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (bannerNotConfigured == null) {
        break missingId;
      }

      id = ResourceIds.id.btn_intent_time;
      MaterialButton btnIntentTime = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnIntentTime == null) {
        break missingId;
      }

      id = ResourceIds.id.btn_intent_wallet;
      MaterialButton btnIntentWallet = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnIntentWallet == null) {
        break missingId;
      }

      id = ResourceIds.id.btn_pay;
      MaterialButton btnPay = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnPay == null) {
        break missingId;
      }

      id = ResourceIds.id.btn_start_over;
      MaterialButton btnStartOver = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnStartOver == null) {
        break missingId;
      }

      id = ResourceIds.id.btn_watch_ad;
      MaterialButton btnWatchAd = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnWatchAd == null) {
        break missingId;
      }

      id = ResourceIds.id.intent_group;
      LinearLayout intentGroup = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (intentGroup == null) {
        break missingId;
      }

      id = ResourceIds.id.label_choice;
      TextView labelChoice = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelChoice == null) {
        break missingId;
      }

      id = ResourceIds.id.label_pay_with;
      TextView labelPayWith = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelPayWith == null) {
        break missingId;
      }

      id = ResourceIds.id.method_group;
      LinearLayout methodGroup = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (methodGroup == null) {
        break missingId;
      }

      id = ResourceIds.id.pack_group;
      LinearLayout packGroup = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (packGroup == null) {
        break missingId;
      }

      id = ResourceIds.id.text_balance;
      TextView textBalance = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textBalance == null) {
        break missingId;
      }

      id = ResourceIds.id.text_status;
      TextView textStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textStatus == null) {
        break missingId;
      }

      id = ResourceIds.id.text_until;
      TextView textUntil = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textUntil == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups succeeded, so every argument is non-null.
      return new ActivityPayBinding((ScrollView) rootView, amountGroup, bannerNotConfigured,
          btnIntentTime, btnIntentWallet, btnPay, btnStartOver, btnWatchAd, intentGroup,
          labelChoice, labelPayWith, methodGroup, packGroup, textBalance, textStatus, textUntil);
    }
    // Turns the numeric id into its full resource name for the message. For example, if
    // amount_group is found but banner_not_configured is not, id still holds the banner's id and
    // the message names banner_not_configured.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
