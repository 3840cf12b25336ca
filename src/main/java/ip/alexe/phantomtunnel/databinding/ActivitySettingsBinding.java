/*
 * Collects the buttons, switches, spinners, text views and one LinearLayout of the
 * activity_settings layout into typed final fields. Both inflate overloads create the view tree
 * from the layout and pass its root to bind, and bind also accepts trees inflated elsewhere. bind
 * looks up all nineteen views in a fixed order and, at the first missing one, throws a
 * NullPointerException naming its id. It requires the root itself to be a ScrollView. A
 * successfully built binding therefore never holds a null field, and its references never change
 * after construction.
 */
package ip.alexe.phantomtunnel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;

import androidx.viewbinding.ViewBindings;

import ip.alexe.phantomtunnel.ResourceIds;

public final class ActivitySettingsBinding {
  /**
   * Returned by getRoot. bind obtains it with an unchecked cast, so a layout rooted in anything
   * other than a ScrollView fails with ClassCastException at bind time.
   */
  private final ScrollView rootView;

  public final MaterialButton btnBypassApps;

  public final MaterialButton btnBypassDomains;

  public final MaterialButton btnBypassProfile;

  public final MaterialButton btnHotspotRoute;

  public final MaterialButton btnHotspotShare;

  public final MaterialButton btnOpenConnection;

  public final MaterialButton btnOpenLog;

  public final MaterialSwitch cbBlockTrackers;

  public final MaterialSwitch cbKeyFirst;

  public final MaterialSwitch cbKillSwitch;

  public final MaterialSwitch cbPowerSave;

  public final MaterialSwitch cbStartOnBoot;

  public final MaterialSwitch cbUdpCompat;

  public final Spinner spinnerLanguage;

  public final Spinner spinnerVeil;

  public final TextView tvBypassContents;

  public final TextView tvUdpCompatStatus;

  public final TextView tvVeilHint;

  public final LinearLayout udpCompatGroup;

  /**
   * Only bind calls this, after every argument has been found and cast; the constructor does no
   * checks of its own.
   */
  private ActivitySettingsBinding(ScrollView rootView,
      MaterialButton btnBypassApps, MaterialButton btnBypassDomains,
      MaterialButton btnBypassProfile, MaterialButton btnHotspotRoute,
      MaterialButton btnHotspotShare, MaterialButton btnOpenConnection,
      MaterialButton btnOpenLog, MaterialSwitch cbBlockTrackers,
      MaterialSwitch cbKeyFirst, MaterialSwitch cbKillSwitch,
      MaterialSwitch cbPowerSave, MaterialSwitch cbStartOnBoot,
      MaterialSwitch cbUdpCompat, Spinner spinnerLanguage,
      Spinner spinnerVeil, TextView tvBypassContents,
      TextView tvUdpCompatStatus, TextView tvVeilHint,
      LinearLayout udpCompatGroup) {
    this.rootView = rootView;
    this.btnBypassApps = btnBypassApps;
    this.btnBypassDomains = btnBypassDomains;
    this.btnBypassProfile = btnBypassProfile;
    this.btnHotspotRoute = btnHotspotRoute;
    this.btnHotspotShare = btnHotspotShare;
    this.btnOpenConnection = btnOpenConnection;
    this.btnOpenLog = btnOpenLog;
    this.cbBlockTrackers = cbBlockTrackers;
    this.cbKeyFirst = cbKeyFirst;
    this.cbKillSwitch = cbKillSwitch;
    this.cbPowerSave = cbPowerSave;
    this.cbStartOnBoot = cbStartOnBoot;
    this.cbUdpCompat = cbUdpCompat;
    this.spinnerLanguage = spinnerLanguage;
    this.spinnerVeil = spinnerVeil;
    this.tvBypassContents = tvBypassContents;
    this.tvUdpCompatStatus = tvUdpCompatStatus;
    this.tvVeilHint = tvVeilHint;
    this.udpCompatGroup = udpCompatGroup;
  }

  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Shorthand with no parent: the root stays detached and gets no layout params from a parent.
   */
  public static ActivitySettingsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivitySettingsBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that the inflater returns the layout root and not the
    // parent. Adding the root by hand when attachToParent is true keeps what reaches bind the same
    // in both cases.
    View root = inflater.inflate(ResourceIds.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivitySettingsBinding bind(View rootView) {
    // The id of the view being looked up is kept so a missing view can be named.
    int id;
    // Any failed lookup leaves this block through break, skipping the return. id, set just before
    // each lookup, then holds the id that was missing.
    missingId: {
      id = ResourceIds.id.btn_bypass_apps;
      // The order of these lookups decides which id is reported when several are missing: only the
      // first absent one in this sequence appears in the message.
      MaterialButton btnBypassApps = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnBypassApps == null) {
        break missingId;
      }

      id = ResourceIds.id.btn_bypass_domains;
      MaterialButton btnBypassDomains = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnBypassDomains == null) {
        break missingId;
      }

      id = ResourceIds.id.btn_bypass_profile;
      MaterialButton btnBypassProfile = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnBypassProfile == null) {
        break missingId;
      }

      id = ResourceIds.id.btn_hotspot_route;
      MaterialButton btnHotspotRoute = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnHotspotRoute == null) {
        break missingId;
      }

      id = ResourceIds.id.btn_hotspot_share;
      MaterialButton btnHotspotShare = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnHotspotShare == null) {
        break missingId;
      }

      id = ResourceIds.id.btn_open_connection;
      MaterialButton btnOpenConnection = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnOpenConnection == null) {
        break missingId;
      }

      id = ResourceIds.id.btn_open_log;
      MaterialButton btnOpenLog = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnOpenLog == null) {
        break missingId;
      }

      // The switches are cast to MaterialSwitch, so a view of a different switch class under one
      // of these ids throws ClassCastException instead of the missing-view error.
      id = ResourceIds.id.cb_block_trackers;
      MaterialSwitch cbBlockTrackers = (MaterialSwitch) ViewBindings.findChildViewById(rootView, id);
      if (cbBlockTrackers == null) {
        break missingId;
      }

      id = ResourceIds.id.cb_key_first;
      MaterialSwitch cbKeyFirst = (MaterialSwitch) ViewBindings.findChildViewById(rootView, id);
      if (cbKeyFirst == null) {
        break missingId;
      }

      id = ResourceIds.id.cb_kill_switch;
      MaterialSwitch cbKillSwitch = (MaterialSwitch) ViewBindings.findChildViewById(rootView, id);
      if (cbKillSwitch == null) {
        break missingId;
      }

      id = ResourceIds.id.cb_power_save;
      MaterialSwitch cbPowerSave = (MaterialSwitch) ViewBindings.findChildViewById(rootView, id);
      if (cbPowerSave == null) {
        break missingId;
      }

      id = ResourceIds.id.cb_start_on_boot;
      MaterialSwitch cbStartOnBoot = (MaterialSwitch) ViewBindings.findChildViewById(rootView, id);
      if (cbStartOnBoot == null) {
        break missingId;
      }

      id = ResourceIds.id.cb_udp_compat;
      MaterialSwitch cbUdpCompat = (MaterialSwitch) ViewBindings.findChildViewById(rootView, id);
      if (cbUdpCompat == null) {
        break missingId;
      }

      // Each Spinner is required like every other view here; an absent spinner id stops bind just
      // as a missing button would.
      id = ResourceIds.id.spinner_language;
      Spinner spinnerLanguage = (Spinner) ViewBindings.findChildViewById(rootView, id);
      if (spinnerLanguage == null) {
        break missingId;
      }

      id = ResourceIds.id.spinner_veil;
      Spinner spinnerVeil = (Spinner) ViewBindings.findChildViewById(rootView, id);
      if (spinnerVeil == null) {
        break missingId;
      }

      id = ResourceIds.id.tv_bypass_contents;
      TextView tvBypassContents = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvBypassContents == null) {
        break missingId;
      }

      id = ResourceIds.id.tv_udp_compat_status;
      TextView tvUdpCompatStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvUdpCompatStatus == null) {
        break missingId;
      }

      id = ResourceIds.id.tv_veil_hint;
      TextView tvVeilHint = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvVeilHint == null) {
        break missingId;
      }

      // The container is looked up under the root by its own id, independently of the compat
      // switch and status text found above, so all three ids must be present.
      id = ResourceIds.id.udp_compat_group;
      LinearLayout udpCompatGroup = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (udpCompatGroup == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups returned a view, so every field of the new binding
      // is non-null.
      return new ActivitySettingsBinding((ScrollView) rootView, btnBypassApps, btnBypassDomains,
          btnBypassProfile, btnHotspotRoute, btnHotspotShare, btnOpenConnection, btnOpenLog,
          cbBlockTrackers, cbKeyFirst, cbKillSwitch, cbPowerSave, cbStartOnBoot, cbUdpCompat,
          spinnerLanguage, spinnerVeil, tvBypassContents, tvUdpCompatStatus, tvVeilHint,
          udpCompatGroup);
    }
    // Resolves the numeric id to its resource name for the exception text. For example, if
    // cb_kill_switch is absent, the nine lookups before it succeed, id stays at cb_kill_switch's
    // id, and the message names cb_kill_switch.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
