/*
 * Holds typed references to the views of the activity_main layout, so callers can reach them
 * without repeated id lookups. The inflate overloads build the view tree from
 * R.layout.activity_main and hand its root to bind. bind resolves each required child id in turn,
 * then either constructs the binding or throws an error naming the first id it could not find.
 * Once built, the binding does not change: every field is final and set once in the private
 * constructor, so a caller that needs fresh views must inflate or bind again.
 */
package com.brarania.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.brarania.app.AlwaysAwakeWebView;
import com.brarania.app.R;

/**
 * ViewBinding for activity_main.xml.
 */
public final class ActivityMainBinding implements ViewBinding {

    /**
     * Root of the inflated tree, returned by getRoot. bind casts the view it is given to
     * FrameLayout, so the layout's top element must be one.
     */
    private final FrameLayout rootView;

    public final LinearProgressIndicator splashProgress;
    public final TextView                tvSplashBrand;
    public final TextView                tvSplashContact;
    /**
     * Each field's declared type must match the class used for that id in the layout.
     * findChildViewById is generic, so a mismatch shows up as a ClassCastException inside bind.
     * For this field, that means the layout must use AlwaysAwakeWebView.
     */
    public final AlwaysAwakeWebView      webView;
    public final LinearLayout            errorBox;
    public final FrameLayout             fullscreenView;
    public final LinearLayout            floatingNav;
    public final FrameLayout             miniPlayerCard;
    public final FrameLayout             miniWebHost;
    /**
     * Typed as plain View, so any view class in the layout satisfies this field; only the id has
     * to exist.
     */
    public final View                    miniTapLayer;
    public final ImageButton             miniToggle;
    public final ImageButton             miniClose;
    public final FrameLayout             loadingOverlay;
    public final CircularProgressIndicator spinner;
    public final TextView                tvSubtitle;
    public final TextView                tvTitle;
    public final TextView                tvHint;
    public final TextView                tvPoem;
    public final TextView                tvPoemAuthor;
    public final LinearLayout            poemCard;
    public final MaterialButton          btnRetry;
    public final ImageView               ivLogo;
    public final FrameLayout             nativeFeedHost;
    public final ImageView               fabArrow;

    // ── on-screen diagnostic ──────────────────────────────────────
    public final TextView                tvDiag;

    // ── native bottom ad bar ──────────────────────────────────────
    public final LinearLayout            adBar;
    public final TextView                tvAdLabel;
    public final FrameLayout             bannerContainer;

    /**
     * Private, so instances come only from bind, which passes every argument only after its lookup
     * returned non-null. The parameter order differs from the lookup order in bind. Adding a view
     * therefore means updating the field, this parameter list, the assignment below and the call
     * in bind together.
     */
    private ActivityMainBinding(
            @NonNull FrameLayout rootView,
            @NonNull LinearProgressIndicator splashProgress,
            @NonNull TextView tvSplashBrand,
            @NonNull TextView tvSplashContact,
            @NonNull AlwaysAwakeWebView webView,
            @NonNull LinearLayout errorBox,
            @NonNull FrameLayout fullscreenView,
            @NonNull LinearLayout floatingNav,
            @NonNull FrameLayout miniPlayerCard,
            @NonNull FrameLayout miniWebHost,
            @NonNull View miniTapLayer,
            @NonNull ImageButton miniToggle,
            @NonNull ImageButton miniClose,
            @NonNull FrameLayout loadingOverlay,
            @NonNull CircularProgressIndicator spinner,
            @NonNull TextView tvSubtitle,
            @NonNull TextView tvTitle,
            @NonNull TextView tvHint,
            @NonNull TextView tvPoem,
            @NonNull TextView tvPoemAuthor,
            @NonNull LinearLayout poemCard,
            @NonNull MaterialButton btnRetry,
            @NonNull ImageView ivLogo,
            @NonNull FrameLayout nativeFeedHost,
            @NonNull ImageView fabArrow,
            @NonNull TextView tvDiag,
            @NonNull LinearLayout adBar,
            @NonNull TextView tvAdLabel,
            @NonNull FrameLayout bannerContainer) {
        this.rootView        = rootView;
        this.splashProgress  = splashProgress;
        this.tvSplashBrand   = tvSplashBrand;
        this.tvSplashContact = tvSplashContact;
        this.webView         = webView;
        this.errorBox        = errorBox;
        this.fullscreenView  = fullscreenView;
        this.floatingNav     = floatingNav;
        this.miniPlayerCard  = miniPlayerCard;
        this.miniWebHost     = miniWebHost;
        this.miniTapLayer    = miniTapLayer;
        this.miniToggle      = miniToggle;
        this.miniClose       = miniClose;
        this.loadingOverlay  = loadingOverlay;
        this.spinner         = spinner;
        this.tvSubtitle      = tvSubtitle;
        this.tvTitle         = tvTitle;
        this.tvHint          = tvHint;
        this.tvPoem          = tvPoem;
        this.tvPoemAuthor    = tvPoemAuthor;
        this.poemCard        = poemCard;
        this.btnRetry        = btnRetry;
        this.ivLogo          = ivLogo;
        this.nativeFeedHost  = nativeFeedHost;
        this.fabArrow        = fabArrow;
        this.tvDiag          = tvDiag;
        this.adBar           = adBar;
        this.tvAdLabel       = tvAdLabel;
        this.bannerContainer = bannerContainer;
    }

    /**
     * Satisfies ViewBinding; the narrower FrameLayout return type lets callers use the root
     * without a cast.
     */
    @NonNull
    @Override
    public FrameLayout getRoot() { return rootView; }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with no parent and no attachment. The root's layout_* attributes are then not
        // resolved against any parent, which suits passing getRoot() to setContentView.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable android.view.ViewGroup parent,
            boolean attachToParent) {
        // Passing false here and calling addView separately keeps two effects. The inflater still
        // uses parent, when given, to build the root's layout params. It also returns the inflated
        // root itself rather than the parent, and bind needs that root.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // Precondition: attachToParent set to true requires a non-null parent, since addView is
        // called on it directly.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View view) {
        // Holds the id of the lookup in progress. It is read after the labeled block only when a
        // lookup broke out, so at that point it names the view that was missing.
        int id;
        // Each lookup breaks out with the id of the first missing view
        missingId: {
            // Lookups run in alphabetical order of id name, not in field order. For example, if
            // both spinner and tvHint were absent, the error would name spinner because its lookup
            // comes first.
            id = R.id.adBar;
            // findChildViewById searches the descendants of view, so a child nested inside another
            // container still matches as long as its id is present.
            LinearLayout adBar = ViewBindings.findChildViewById(view, id);
            if (adBar == null) break missingId;

            id = R.id.bannerContainer;
            FrameLayout bannerContainer = ViewBindings.findChildViewById(view, id);
            if (bannerContainer == null) break missingId;

            id = R.id.btnRetry;
            MaterialButton btnRetry = ViewBindings.findChildViewById(view, id);
            if (btnRetry == null) break missingId;

            id = R.id.errorBox;
            LinearLayout errorBox = ViewBindings.findChildViewById(view, id);
            if (errorBox == null) break missingId;

            id = R.id.fabArrow;
            ImageView fabArrow = ViewBindings.findChildViewById(view, id);
            if (fabArrow == null) break missingId;

            id = R.id.floatingNav;
            LinearLayout floatingNav = ViewBindings.findChildViewById(view, id);
            if (floatingNav == null) break missingId;

            id = R.id.fullscreenView;
            FrameLayout fullscreenView = ViewBindings.findChildViewById(view, id);
            if (fullscreenView == null) break missingId;

            id = R.id.ivLogo;
            ImageView ivLogo = ViewBindings.findChildViewById(view, id);
            if (ivLogo == null) break missingId;

            id = R.id.loadingOverlay;
            FrameLayout loadingOverlay = ViewBindings.findChildViewById(view, id);
            if (loadingOverlay == null) break missingId;

            id = R.id.miniClose;
            ImageButton miniClose = ViewBindings.findChildViewById(view, id);
            if (miniClose == null) break missingId;

            id = R.id.miniPlayerCard;
            FrameLayout miniPlayerCard = ViewBindings.findChildViewById(view, id);
            if (miniPlayerCard == null) break missingId;

            id = R.id.miniTapLayer;
            View miniTapLayer = ViewBindings.findChildViewById(view, id);
            if (miniTapLayer == null) break missingId;

            id = R.id.miniToggle;
            ImageButton miniToggle = ViewBindings.findChildViewById(view, id);
            if (miniToggle == null) break missingId;

            id = R.id.miniWebHost;
            FrameLayout miniWebHost = ViewBindings.findChildViewById(view, id);
            if (miniWebHost == null) break missingId;

            id = R.id.nativeFeedHost;
            FrameLayout nativeFeedHost = ViewBindings.findChildViewById(view, id);
            if (nativeFeedHost == null) break missingId;

            id = R.id.poemCard;
            LinearLayout poemCard = ViewBindings.findChildViewById(view, id);
            if (poemCard == null) break missingId;

            id = R.id.spinner;
            CircularProgressIndicator spinner = ViewBindings.findChildViewById(view, id);
            if (spinner == null) break missingId;

            id = R.id.splashProgress;
            LinearProgressIndicator splashProgress = ViewBindings.findChildViewById(view, id);
            if (splashProgress == null) break missingId;

            id = R.id.tvAdLabel;
            TextView tvAdLabel = ViewBindings.findChildViewById(view, id);
            if (tvAdLabel == null) break missingId;

            id = R.id.tvDiag;
            TextView tvDiag = ViewBindings.findChildViewById(view, id);
            if (tvDiag == null) break missingId;

            id = R.id.tvHint;
            TextView tvHint = ViewBindings.findChildViewById(view, id);
            if (tvHint == null) break missingId;

            id = R.id.tvPoem;
            TextView tvPoem = ViewBindings.findChildViewById(view, id);
            if (tvPoem == null) break missingId;

            id = R.id.tvPoemAuthor;
            TextView tvPoemAuthor = ViewBindings.findChildViewById(view, id);
            if (tvPoemAuthor == null) break missingId;

            id = R.id.tvSplashBrand;
            TextView tvSplashBrand = ViewBindings.findChildViewById(view, id);
            if (tvSplashBrand == null) break missingId;

            id = R.id.tvSplashContact;
            TextView tvSplashContact = ViewBindings.findChildViewById(view, id);
            if (tvSplashContact == null) break missingId;

            id = R.id.tvSubtitle;
            TextView tvSubtitle = ViewBindings.findChildViewById(view, id);
            if (tvSubtitle == null) break missingId;

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(view, id);
            if (tvTitle == null) break missingId;

            id = R.id.webView;
            AlwaysAwakeWebView webView = ViewBindings.findChildViewById(view, id);
            if (webView == null) break missingId;

            // Reached only after all 28 lookups succeeded. The cast assumes the bound view is a
            // FrameLayout; binding any other root type throws ClassCastException here rather than
            // the missing-view error.
            return new ActivityMainBinding(
                    (FrameLayout) view,
                    splashProgress,
                    tvSplashBrand,
                    tvSplashContact,
                    webView,
                    errorBox,
                    fullscreenView,
                    floatingNav,
                    miniPlayerCard,
                    miniWebHost,
                    miniTapLayer,
                    miniToggle,
                    miniClose,
                    loadingOverlay,
                    spinner,
                    tvSubtitle,
                    tvTitle,
                    tvHint,
                    tvPoem,
                    tvPoemAuthor,
                    poemCard,
                    btnRetry,
                    ivLogo,
                    nativeFeedHost,
                    fabArrow,
                    tvDiag,
                    adBar,
                    tvAdLabel,
                    bannerContainer
            );
        }
        // Converts the numeric id to its full resource name in package:type/entry form so the
        // message points at the layout entry. A missing tvTitle, for instance, would be reported
        // as com.brarania.app:id/tvTitle.
        String resourceName = view.getResources().getResourceName(id);
        // Throwing here instead of returning null lets callers of inflate and bind rely on getting
        // a binding whose fields are all set.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
