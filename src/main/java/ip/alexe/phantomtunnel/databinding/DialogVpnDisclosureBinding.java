/*
 * Binds the dialog_vpn_disclosure layout into typed fields for a checkbox, a ScrollView and a body
 * text view, under a LinearLayout root. Both inflate methods end in bind, which looks the three
 * ids up in order. bind builds the binding only when all three are present; otherwise it throws a
 * NullPointerException naming the first one missing.
 */
package ip.alexe.phantomtunnel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;

import ip.alexe.phantomtunnel.R;

public final class DialogVpnDisclosureBinding {
   @NonNull
   private final LinearLayout rootView;

   @NonNull
   public final CheckBox cbVpnDisclosure;

   @NonNull
   public final ScrollView scrollVpnDisclosure;

   @NonNull
   public final TextView tvVpnDisclosureBody;

   @NonNull
   public static DialogVpnDisclosureBinding inflate(@NonNull final LayoutInflater inflater) {
      return inflate(inflater, (ViewGroup)null, false);
   }

   /**
    * A non-null parent is required whenever attachToParent is true, because addView is called on
    * it without a check.
    */
   @NonNull
   public static DialogVpnDisclosureBinding inflate(@NonNull final LayoutInflater inflater,
       @Nullable final ViewGroup parent, final boolean attachToParent) {
      // attachToRoot is always false here so that the inflater returns the layout root and not the
      // parent. Attaching, when asked for, happens just below.
      final View root = inflater.inflate(R.layout.dialog_vpn_disclosure, parent, false);
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
   }

   private DialogVpnDisclosureBinding(@NonNull final LinearLayout rootView,
       @NonNull final CheckBox cbVpnDisclosure, @NonNull final ScrollView scrollVpnDisclosure,
       @NonNull final TextView tvVpnDisclosureBody) {
      this.rootView = rootView;
      this.cbVpnDisclosure = cbVpnDisclosure;
      this.scrollVpnDisclosure = scrollVpnDisclosure;
      this.tvVpnDisclosureBody = tvVpnDisclosureBody;
   }

   @NonNull
   public LinearLayout getRoot() {
      return rootView;
   }

   /**
    * Also usable on a tree inflated elsewhere, as long as the tree holds all three ids and its
    * root is a LinearLayout.
    */
   @NonNull
   public static DialogVpnDisclosureBinding bind(@NonNull View rootView) {
      int id;
      missingId: {
        // The id is stored before each lookup so the error path can report which view was absent.
        id = R.id.cb_vpn_disclosure;
        final CheckBox cbVpnDisclosure = (CheckBox) ViewBindings.findChildViewById(rootView, id);
        if (cbVpnDisclosure == null) {
          break missingId;
        }

        id = R.id.scroll_vpn_disclosure;
        final ScrollView scrollVpnDisclosure = (ScrollView) ViewBindings.findChildViewById(rootView, id);
        if (scrollVpnDisclosure == null) {
          break missingId;
        }

        id = R.id.tv_vpn_disclosure_body;
        final TextView tvVpnDisclosureBody = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvVpnDisclosureBody == null) {
          break missingId;
        }

        // Reached only after all three lookups succeed, so none of the stored views is null.
        return new DialogVpnDisclosureBinding((LinearLayout) rootView, cbVpnDisclosure,
            scrollVpnDisclosure, tvVpnDisclosureBody);
      }
      // Converts the last attempted id into its readable resource name for the exception message.
      final String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
