/*
 * Maps the settings screen layout onto typed fields, so callers can reach its views without
 * looking them up by ID themselves. An instance comes only from inflate or bind. inflate builds
 * the view tree from R.layout.activity_settings and hands its root to bind. bind looks up the
 * forty-five child views by ID one after another and passes them all to the private constructor.
 * Either every child is found and a fully populated binding is returned, or bind throws, naming
 * the first ID it could not find. The binding holds view references and no other state.
 */
package com.brarania.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.brarania.app.R;

/**
 * Holds one final reference per bound view. The constructor is private, so instances come only
 * from bind, which fills each child field only after checking it is non-null.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * The layout's top-level view, exposed through getRoot. bind casts the view it receives to
   * LinearLayout, so a layout whose root is another type fails there with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final LinearLayout btnBonus;

  @NonNull
  public final LinearLayout btnClearCache;

  @NonNull
  public final MaterialButton btnCopyContact;

  @NonNull
  public final LinearLayout btnCustomProxy;

  @NonNull
  public final LinearLayout btnDiagnostics;

  @NonNull
  public final LinearLayout btnFindAgain;

  @NonNull
  public final MaterialButton btnLinksUs;

  @NonNull
  public final MaterialButton btnLinksYouTube;

  @NonNull
  public final MaterialButton btnNavCheck;

  @NonNull
  public final MaterialButton btnNavSwitch;

  @NonNull
  public final MaterialButton btnOpenLink;

  @NonNull
  public final LinearLayout btnPip;

  @NonNull
  public final MaterialButton btnPrivacy;

  @NonNull
  public final LinearLayout btnProxyList;

  @NonNull
  public final LinearLayout btnResume;

  @NonNull
  public final MaterialButton btnShare;

  @NonNull
  public final MaterialButton btnShareLink;

  @NonNull
  public final LinearLayout btnSleepTimer;

  @NonNull
  public final LinearLayout btnSocksOnly;

  @NonNull
  public final LinearLayout btnSpeed;

  @NonNull
  public final MaterialButton btnTelegram;

  @NonNull
  public final MaterialButton btnTerms;

  @NonNull
  public final FrameLayout nativeAdContainer;

  @NonNull
  public final ScrollView panelAbout;

  @NonNull
  public final ScrollView panelContact;

  @NonNull
  public final ScrollView panelSettings;

  @NonNull
  public final ScrollView panelShare;

  /**
   * Each MaterialSwitch has a LinearLayout field with a matching name: swPip and btnPip, swResume
   * and btnResume, swSocksOnly and btnSocksOnly. They are separate views, each looked up by its
   * own ID.
   */
  @NonNull
  public final MaterialSwitch swPip;

  @NonNull
  public final MaterialSwitch swResume;

  @NonNull
  public final MaterialSwitch swSocksOnly;

  @NonNull
  public final TextView tvConnStatus;

  @NonNull
  public final TextView tvContactHandle;

  @NonNull
  public final TextView tvDeveloper;

  @NonNull
  public final TextView tvHeaderChip;

  @NonNull
  public final TextView tvLinkHandler;

  @NonNull
  public final TextView tvPipSub;

  @NonNull
  public final TextView tvProxyListSub;

  @NonNull
  public final TextView tvProxySub;

  @NonNull
  public final TextView tvResumeSub;

  @NonNull
  public final TextView tvSleepSub;

  @NonNull
  public final TextView tvSocksOnlySub;

  @NonNull
  public final TextView tvSpeedSub;

  @NonNull
  public final TextView tvVersion;

  /**
   * Only stores the references and performs no checks of its own. It relies on bind to pass views
   * already tested for null, so any other path that creates an instance must keep that guarantee.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull BottomNavigationView bottomNav, @NonNull ImageButton btnBack,
      @NonNull LinearLayout btnBonus, @NonNull LinearLayout btnClearCache,
      @NonNull MaterialButton btnCopyContact, @NonNull LinearLayout btnCustomProxy,
      @NonNull LinearLayout btnDiagnostics, @NonNull LinearLayout btnFindAgain,
      @NonNull MaterialButton btnLinksUs, @NonNull MaterialButton btnLinksYouTube,
      @NonNull MaterialButton btnNavCheck, @NonNull MaterialButton btnNavSwitch,
      @NonNull MaterialButton btnOpenLink, @NonNull LinearLayout btnPip,
      @NonNull MaterialButton btnPrivacy, @NonNull LinearLayout btnProxyList,
      @NonNull LinearLayout btnResume, @NonNull MaterialButton btnShare,
      @NonNull MaterialButton btnShareLink, @NonNull LinearLayout btnSleepTimer,
      @NonNull LinearLayout btnSocksOnly, @NonNull LinearLayout btnSpeed,
      @NonNull MaterialButton btnTelegram, @NonNull MaterialButton btnTerms,
      @NonNull FrameLayout nativeAdContainer, @NonNull ScrollView panelAbout,
      @NonNull ScrollView panelContact, @NonNull ScrollView panelSettings,
      @NonNull ScrollView panelShare, @NonNull MaterialSwitch swPip,
      @NonNull MaterialSwitch swResume, @NonNull MaterialSwitch swSocksOnly,
      @NonNull TextView tvConnStatus, @NonNull TextView tvContactHandle,
      @NonNull TextView tvDeveloper, @NonNull TextView tvHeaderChip,
      @NonNull TextView tvLinkHandler, @NonNull TextView tvPipSub, @NonNull TextView tvProxyListSub,
      @NonNull TextView tvProxySub, @NonNull TextView tvResumeSub, @NonNull TextView tvSleepSub,
      @NonNull TextView tvSocksOnlySub, @NonNull TextView tvSpeedSub, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.btnBack = btnBack;
    this.btnBonus = btnBonus;
    this.btnClearCache = btnClearCache;
    this.btnCopyContact = btnCopyContact;
    this.btnCustomProxy = btnCustomProxy;
    this.btnDiagnostics = btnDiagnostics;
    this.btnFindAgain = btnFindAgain;
    this.btnLinksUs = btnLinksUs;
    this.btnLinksYouTube = btnLinksYouTube;
    this.btnNavCheck = btnNavCheck;
    this.btnNavSwitch = btnNavSwitch;
    this.btnOpenLink = btnOpenLink;
    this.btnPip = btnPip;
    this.btnPrivacy = btnPrivacy;
    this.btnProxyList = btnProxyList;
    this.btnResume = btnResume;
    this.btnShare = btnShare;
    this.btnShareLink = btnShareLink;
    this.btnSleepTimer = btnSleepTimer;
    this.btnSocksOnly = btnSocksOnly;
    this.btnSpeed = btnSpeed;
    this.btnTelegram = btnTelegram;
    this.btnTerms = btnTerms;
    this.nativeAdContainer = nativeAdContainer;
    this.panelAbout = panelAbout;
    this.panelContact = panelContact;
    this.panelSettings = panelSettings;
    this.panelShare = panelShare;
    this.swPip = swPip;
    this.swResume = swResume;
    this.swSocksOnly = swSocksOnly;
    this.tvConnStatus = tvConnStatus;
    this.tvContactHandle = tvContactHandle;
    this.tvDeveloper = tvDeveloper;
    this.tvHeaderChip = tvHeaderChip;
    this.tvLinkHandler = tvLinkHandler;
    this.tvPipSub = tvPipSub;
    this.tvProxyListSub = tvProxyListSub;
    this.tvProxySub = tvProxySub;
    this.tvResumeSub = tvResumeSub;
    this.tvSleepSub = tvSleepSub;
    this.tvSocksOnlySub = tvSocksOnlySub;
    this.tvSpeedSub = tvSpeedSub;
    this.tvVersion = tvVersion;
  }

  /**
   * Returns the same view bind received, narrowed from the View that ViewBinding declares to
   * LinearLayout, so callers get LinearLayout methods without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false). With no parent, the inflater cannot turn the root's
   * layout_ attributes into LayoutParams, and the caller attaches the root itself, for example
   * through setContentView(binding.getRoot()).
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed so the inflater can build LayoutParams for the root that suit the parent's
    // type. attachToRoot stays false so that inflate returns the layout's own root; with true it
    // would return parent, and bind would then search the wrong tree.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it.
    // addView runs before bind, so if bind throws, the inflated tree is already inside parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view whose tree holds these IDs, not only one built by inflate, for example a view
   * already set as content. Each lookup searches below rootView and never matches rootView itself.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is assigned before each lookup, and the block is left with break at the first null. After
    // the block, id therefore names the first missing view in lookup order, and later IDs are
    // never searched. The label shares its name with the String local declared below, which Java
    // allows because labels and variables live in separate namespaces.
    missingId: {
      // The local's declared type sets the type that findChildViewById returns through its generic
      // signature. A view that has this ID but is not a BottomNavigationView makes the assignment
      // throw ClassCastException instead of the missing-view error, and the same holds for every
      // lookup below.
      id = R.id.bottomNav;
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnBonus;
      LinearLayout btnBonus = ViewBindings.findChildViewById(rootView, id);
      if (btnBonus == null) {
        break missingId;
      }

      id = R.id.btnClearCache;
      LinearLayout btnClearCache = ViewBindings.findChildViewById(rootView, id);
      if (btnClearCache == null) {
        break missingId;
      }

      id = R.id.btnCopyContact;
      MaterialButton btnCopyContact = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyContact == null) {
        break missingId;
      }

      id = R.id.btnCustomProxy;
      LinearLayout btnCustomProxy = ViewBindings.findChildViewById(rootView, id);
      if (btnCustomProxy == null) {
        break missingId;
      }

      id = R.id.btnDiagnostics;
      LinearLayout btnDiagnostics = ViewBindings.findChildViewById(rootView, id);
      if (btnDiagnostics == null) {
        break missingId;
      }

      id = R.id.btnFindAgain;
      LinearLayout btnFindAgain = ViewBindings.findChildViewById(rootView, id);
      if (btnFindAgain == null) {
        break missingId;
      }

      id = R.id.btnLinksUs;
      MaterialButton btnLinksUs = ViewBindings.findChildViewById(rootView, id);
      if (btnLinksUs == null) {
        break missingId;
      }

      id = R.id.btnLinksYouTube;
      MaterialButton btnLinksYouTube = ViewBindings.findChildViewById(rootView, id);
      if (btnLinksYouTube == null) {
        break missingId;
      }

      id = R.id.btnNavCheck;
      MaterialButton btnNavCheck = ViewBindings.findChildViewById(rootView, id);
      if (btnNavCheck == null) {
        break missingId;
      }

      id = R.id.btnNavSwitch;
      MaterialButton btnNavSwitch = ViewBindings.findChildViewById(rootView, id);
      if (btnNavSwitch == null) {
        break missingId;
      }

      id = R.id.btnOpenLink;
      MaterialButton btnOpenLink = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenLink == null) {
        break missingId;
      }

      id = R.id.btnPip;
      LinearLayout btnPip = ViewBindings.findChildViewById(rootView, id);
      if (btnPip == null) {
        break missingId;
      }

      id = R.id.btnPrivacy;
      MaterialButton btnPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (btnPrivacy == null) {
        break missingId;
      }

      id = R.id.btnProxyList;
      LinearLayout btnProxyList = ViewBindings.findChildViewById(rootView, id);
      if (btnProxyList == null) {
        break missingId;
      }

      id = R.id.btnResume;
      LinearLayout btnResume = ViewBindings.findChildViewById(rootView, id);
      if (btnResume == null) {
        break missingId;
      }

      id = R.id.btnShare;
      MaterialButton btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.btnShareLink;
      MaterialButton btnShareLink = ViewBindings.findChildViewById(rootView, id);
      if (btnShareLink == null) {
        break missingId;
      }

      id = R.id.btnSleepTimer;
      LinearLayout btnSleepTimer = ViewBindings.findChildViewById(rootView, id);
      if (btnSleepTimer == null) {
        break missingId;
      }

      id = R.id.btnSocksOnly;
      LinearLayout btnSocksOnly = ViewBindings.findChildViewById(rootView, id);
      if (btnSocksOnly == null) {
        break missingId;
      }

      id = R.id.btnSpeed;
      LinearLayout btnSpeed = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeed == null) {
        break missingId;
      }

      id = R.id.btnTelegram;
      MaterialButton btnTelegram = ViewBindings.findChildViewById(rootView, id);
      if (btnTelegram == null) {
        break missingId;
      }

      id = R.id.btnTerms;
      MaterialButton btnTerms = ViewBindings.findChildViewById(rootView, id);
      if (btnTerms == null) {
        break missingId;
      }

      id = R.id.nativeAdContainer;
      FrameLayout nativeAdContainer = ViewBindings.findChildViewById(rootView, id);
      if (nativeAdContainer == null) {
        break missingId;
      }

      id = R.id.panelAbout;
      ScrollView panelAbout = ViewBindings.findChildViewById(rootView, id);
      if (panelAbout == null) {
        break missingId;
      }

      id = R.id.panelContact;
      ScrollView panelContact = ViewBindings.findChildViewById(rootView, id);
      if (panelContact == null) {
        break missingId;
      }

      id = R.id.panelSettings;
      ScrollView panelSettings = ViewBindings.findChildViewById(rootView, id);
      if (panelSettings == null) {
        break missingId;
      }

      id = R.id.panelShare;
      ScrollView panelShare = ViewBindings.findChildViewById(rootView, id);
      if (panelShare == null) {
        break missingId;
      }

      id = R.id.swPip;
      MaterialSwitch swPip = ViewBindings.findChildViewById(rootView, id);
      if (swPip == null) {
        break missingId;
      }

      id = R.id.swResume;
      MaterialSwitch swResume = ViewBindings.findChildViewById(rootView, id);
      if (swResume == null) {
        break missingId;
      }

      id = R.id.swSocksOnly;
      MaterialSwitch swSocksOnly = ViewBindings.findChildViewById(rootView, id);
      if (swSocksOnly == null) {
        break missingId;
      }

      id = R.id.tvConnStatus;
      TextView tvConnStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvConnStatus == null) {
        break missingId;
      }

      id = R.id.tvContactHandle;
      TextView tvContactHandle = ViewBindings.findChildViewById(rootView, id);
      if (tvContactHandle == null) {
        break missingId;
      }

      id = R.id.tvDeveloper;
      TextView tvDeveloper = ViewBindings.findChildViewById(rootView, id);
      if (tvDeveloper == null) {
        break missingId;
      }

      id = R.id.tvHeaderChip;
      TextView tvHeaderChip = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderChip == null) {
        break missingId;
      }

      id = R.id.tvLinkHandler;
      TextView tvLinkHandler = ViewBindings.findChildViewById(rootView, id);
      if (tvLinkHandler == null) {
        break missingId;
      }

      id = R.id.tvPipSub;
      TextView tvPipSub = ViewBindings.findChildViewById(rootView, id);
      if (tvPipSub == null) {
        break missingId;
      }

      id = R.id.tvProxyListSub;
      TextView tvProxyListSub = ViewBindings.findChildViewById(rootView, id);
      if (tvProxyListSub == null) {
        break missingId;
      }

      id = R.id.tvProxySub;
      TextView tvProxySub = ViewBindings.findChildViewById(rootView, id);
      if (tvProxySub == null) {
        break missingId;
      }

      id = R.id.tvResumeSub;
      TextView tvResumeSub = ViewBindings.findChildViewById(rootView, id);
      if (tvResumeSub == null) {
        break missingId;
      }

      id = R.id.tvSleepSub;
      TextView tvSleepSub = ViewBindings.findChildViewById(rootView, id);
      if (tvSleepSub == null) {
        break missingId;
      }

      id = R.id.tvSocksOnlySub;
      TextView tvSocksOnlySub = ViewBindings.findChildViewById(rootView, id);
      if (tvSocksOnlySub == null) {
        break missingId;
      }

      id = R.id.tvSpeedSub;
      TextView tvSpeedSub = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedSub == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // The arguments must follow the constructor's parameter order exactly. Many neighbours share
      // a type, such as the run of TextViews at the end, so a swapped pair would still compile and
      // bind a field to the wrong view. Adding a view means adding a lookup, a parameter, a field
      // and an argument here, all in the same order.
      return new ActivitySettingsBinding((LinearLayout) rootView, bottomNav, btnBack, btnBonus,
          btnClearCache, btnCopyContact, btnCustomProxy, btnDiagnostics, btnFindAgain, btnLinksUs,
          btnLinksYouTube, btnNavCheck, btnNavSwitch, btnOpenLink, btnPip, btnPrivacy, btnProxyList,
          btnResume, btnShare, btnShareLink, btnSleepTimer, btnSocksOnly, btnSpeed, btnTelegram,
          btnTerms, nativeAdContainer, panelAbout, panelContact, panelSettings, panelShare, swPip,
          swResume, swSocksOnly, tvConnStatus, tvContactHandle, tvDeveloper, tvHeaderChip,
          tvLinkHandler, tvPipSub, tvProxyListSub, tvProxySub, tvResumeSub, tvSleepSub,
          tvSocksOnlySub, tvSpeedSub, tvVersion);
    }
    // Reached only through a break. getResourceName turns the int ID into a readable name. For
    // example, a layout without tvSpeedSub passes every lookup through tvSocksOnlySub, breaks with
    // id = R.id.tvSpeedSub, and reports com.brarania.app:id/tvSpeedSub.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure shows up at bind time as a NullPointerException with the ID in its message,
    // rather than later when a field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
