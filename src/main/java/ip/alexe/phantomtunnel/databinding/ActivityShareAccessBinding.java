/*
 * Wraps the views of the activity_share_access layout in one object whose view fields are set once
 * and never change. Callers either inflate the layout through one of the two inflate methods, both
 * of which end in bind, or pass an already inflated tree straight to bind. bind looks up twenty
 * child views by resource id in a fixed order. It calls the private constructor only after every
 * lookup has succeeded, so a built binding never holds a null view. The root must be a ScrollView,
 * and getRoot hands that same view back.
 */
package ip.alexe.phantomtunnel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.viewbinding.ViewBindings;

import ip.alexe.phantomtunnel.R;

/**
 * Holds one reference per required view of the layout. Instances come only from bind, because the
 * constructor is private.
 */
public final class ActivityShareAccessBinding {
   /**
    * Kept private and typed as the layout's top-level ScrollView; it is reachable only through
    * getRoot.
    */
   @NonNull
   private final ScrollView rootView;

   @NonNull
   public final MaterialButton btnExtend;

   @NonNull
   public final MaterialButton btnGenerate;

   @NonNull
   public final MaterialButton btnManage;

   @NonNull
   public final MaterialButton btnShare;

   @NonNull
   public final ImageView imgQr;

   @NonNull
   public final TextInputEditText inputName;

   @NonNull
   public final AutoCompleteTextView inputNetwork;

   @NonNull
   public final AutoCompleteTextView inputPayFrom;

   @NonNull
   public final TextInputEditText inputServer;

   @NonNull
   public final AutoCompleteTextView inputSku;

   @NonNull
   public final TextInputLayout layoutName;

   @NonNull
   public final TextInputLayout layoutNetwork;

   @NonNull
   public final TextInputLayout layoutPayFrom;

   @NonNull
   public final ProgressBar progress;

   @NonNull
   public final LinearLayout resultGroup;

   @NonNull
   public final TextView textDeadline;

   @NonNull
   public final TextView textQuote;

   @NonNull
   public final TextView textSelf;

   @NonNull
   public final TextView textToken;

   @NonNull
   public final TextView textTokenHint;

   /**
    * Inflates with no parent, so the root gets no parent-supplied layout parameters and is not
    * attached to anything.
    */
   @NonNull
   public static ActivityShareAccessBinding inflate(@NonNull final LayoutInflater inflater) {
      return inflate(inflater, (ViewGroup)null, false);
   }

   /**
    * Inflates the layout and binds it in one step. When attachToParent is true the caller must
    * pass a non-null parent, because parent.addView is called on it directly.
    */
   @NonNull
   public static ActivityShareAccessBinding inflate(@NonNull final LayoutInflater inflater,
       @Nullable final ViewGroup parent, final boolean attachToParent) {
      // The parent is passed so the inflater can give the root layout parameters that suit that
      // parent. Attaching is always left to the next step, because inflating with attach set to
      // true would return the parent rather than the layout root, and bind needs the root.
      final View root = inflater.inflate(R.layout.activity_share_access, parent, false);
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
   }

   /**
    * Only stores views that bind has already found and cast. It does no checks of its own, so it
    * must stay reachable only from bind.
    */
   private ActivityShareAccessBinding(@NonNull final ScrollView rootView,
       @NonNull final MaterialButton btnExtend, @NonNull final MaterialButton btnGenerate,
       @NonNull final MaterialButton btnManage, @NonNull final MaterialButton btnShare,
       @NonNull final ImageView imgQr, @NonNull final TextInputEditText inputName,
       @NonNull final AutoCompleteTextView inputNetwork, @NonNull final AutoCompleteTextView inputPayFrom,
       @NonNull final TextInputEditText inputServer, @NonNull final AutoCompleteTextView inputSku,
       @NonNull final TextInputLayout layoutName, @NonNull final TextInputLayout layoutNetwork,
       @NonNull final TextInputLayout layoutPayFrom, @NonNull final ProgressBar progress,
       @NonNull final LinearLayout resultGroup, @NonNull final TextView textDeadline,
       @NonNull final TextView textQuote, @NonNull final TextView textSelf,
       @NonNull final TextView textToken, @NonNull final TextView textTokenHint) {
      this.rootView = rootView;
      this.btnExtend = btnExtend;
      this.btnGenerate = btnGenerate;
      this.btnManage = btnManage;
      this.btnShare = btnShare;
      this.imgQr = imgQr;
      this.inputName = inputName;
      this.inputNetwork = inputNetwork;
      this.inputPayFrom = inputPayFrom;
      this.inputServer = inputServer;
      this.inputSku = inputSku;
      this.layoutName = layoutName;
      this.layoutNetwork = layoutNetwork;
      this.layoutPayFrom = layoutPayFrom;
      this.progress = progress;
      this.resultGroup = resultGroup;
      this.textDeadline = textDeadline;
      this.textQuote = textQuote;
      this.textSelf = textSelf;
      this.textToken = textToken;
      this.textTokenHint = textTokenHint;
   }

   /**
    * Returns the same view that was passed to bind, typed as ScrollView so callers need no cast.
    */
   @NonNull
   public ScrollView getRoot() {
      return rootView;
   }

   /**
    * Works on any tree that contains every id below, not only one built by inflate. rootView
    * itself is cast to ScrollView only at the very end, so a root of another type fails with a
    * ClassCastException after all the lookups have passed.
    */
   @NonNull
   public static ActivityShareAccessBinding bind(@NonNull View rootView) {
      // Always holds the id of the lookup in progress, so after a break it names exactly the view
      // that was not found.
      int id;
      // A failed lookup breaks out of this labelled block instead of returning, which leaves one
      // shared error path below. If several views are absent, only the first one in this order is
      // reported.
      missingId: {
        id = R.id.btn_extend;
        // ViewBindings.findChildViewById searches under rootView for the id and returns null when
        // nothing matches. The cast assumes the layout declares this id on a MaterialButton; a
        // view of another type fails here with a ClassCastException.
        final MaterialButton btnExtend = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
        if (btnExtend == null) {
          break missingId;
        }

        id = R.id.btn_generate;
        final MaterialButton btnGenerate = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
        if (btnGenerate == null) {
          break missingId;
        }

        id = R.id.btn_manage;
        final MaterialButton btnManage = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
        if (btnManage == null) {
          break missingId;
        }

        id = R.id.btn_share;
        final MaterialButton btnShare = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
        if (btnShare == null) {
          break missingId;
        }

        id = R.id.img_qr;
        final ImageView imgQr = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (imgQr == null) {
          break missingId;
        }

        id = R.id.input_name;
        final TextInputEditText inputName = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
        if (inputName == null) {
          break missingId;
        }

        id = R.id.input_network;
        final AutoCompleteTextView inputNetwork = (AutoCompleteTextView) ViewBindings.findChildViewById(rootView, id);
        if (inputNetwork == null) {
          break missingId;
        }

        id = R.id.input_pay_from;
        final AutoCompleteTextView inputPayFrom = (AutoCompleteTextView) ViewBindings.findChildViewById(rootView, id);
        if (inputPayFrom == null) {
          break missingId;
        }

        id = R.id.input_server;
        final TextInputEditText inputServer = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
        if (inputServer == null) {
          break missingId;
        }

        id = R.id.input_sku;
        final AutoCompleteTextView inputSku = (AutoCompleteTextView) ViewBindings.findChildViewById(rootView, id);
        if (inputSku == null) {
          break missingId;
        }

        id = R.id.layout_name;
        final TextInputLayout layoutName = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
        if (layoutName == null) {
          break missingId;
        }

        id = R.id.layout_network;
        final TextInputLayout layoutNetwork = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
        if (layoutNetwork == null) {
          break missingId;
        }

        id = R.id.layout_pay_from;
        final TextInputLayout layoutPayFrom = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
        if (layoutPayFrom == null) {
          break missingId;
        }

        id = R.id.progress;
        final ProgressBar progress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
        if (progress == null) {
          break missingId;
        }

        id = R.id.result_group;
        final LinearLayout resultGroup = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (resultGroup == null) {
          break missingId;
        }

        id = R.id.text_deadline;
        final TextView textDeadline = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (textDeadline == null) {
          break missingId;
        }

        id = R.id.text_quote;
        final TextView textQuote = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (textQuote == null) {
          break missingId;
        }

        id = R.id.text_self;
        final TextView textSelf = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (textSelf == null) {
          break missingId;
        }

        id = R.id.text_token;
        final TextView textToken = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (textToken == null) {
          break missingId;
        }

        id = R.id.text_token_hint;
        final TextView textTokenHint = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (textTokenHint == null) {
          break missingId;
        }

        // Reached only when all twenty lookups returned a view, which is what lets the @NonNull
        // annotations on the fields hold.
        return new ActivityShareAccessBinding((ScrollView) rootView, btnExtend, btnGenerate,
            btnManage, btnShare, imgQr, inputName, inputNetwork, inputPayFrom, inputServer,
            inputSku, layoutName, layoutNetwork, layoutPayFrom, progress, resultGroup, textDeadline,
            textQuote, textSelf, textToken, textTokenHint);
      }
      // getResourceName turns the numeric id into its package-qualified name. For example, a
      // missing text_token is reported with a name ending in id/text_token instead of a bare
      // integer.
      final String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
