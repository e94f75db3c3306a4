/*
 * Wraps an inflated view_feed_native_ad tree, giving typed final fields for its NativeAdView root,
 * ten required ad child views and a FrameLayout media container. Both inflate overloads end in
 * bind, which can also be called on a tree that is already inflated. bind looks each child up by
 * ID in a fixed order and throws a NullPointerException naming the first missing ID, so any
 * binding it returns has every field set. The root is held twice, as the private rootView returned
 * by getRoot and as the public feedAdRoot, and both point at the same object.
 */
package com.brarania.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brarania.app.R;
import com.yandex.mobile.ads.nativeads.MediaView;
import com.yandex.mobile.ads.nativeads.NativeAdView;

/**
 * Binding for the view_feed_native_ad layout. The root is a {@link NativeAdView}, also exposed
 * as {@code feedAdRoot}, holding the ad_* sub-views and the media box.
 */
public final class ViewFeedNativeAdBinding implements ViewBinding {
    @NonNull
    private final NativeAdView rootView;

    @NonNull
    public final TextView adAge;

    @NonNull
    public final TextView adBadge;

    @NonNull
    public final TextView adBody;

    @NonNull
    public final TextView adCta;

    @NonNull
    public final TextView adDomain;

    @NonNull
    public final ImageView adIcon;

    @NonNull
    public final MediaView adMedia;

    @NonNull
    public final TextView adSponsored;

    @NonNull
    public final TextView adTitle;

    @NonNull
    public final TextView adWarning;

    /**
     * Same object as rootView, because bind passes the one cast root for both constructor
     * arguments.
     */
    @NonNull
    public final NativeAdView feedAdRoot;

    /**
     * Container found by feed_media_box, distinct from the adMedia MediaView. bind looks it up
     * last, after casting the root.
     */
    @NonNull
    public final FrameLayout feedMediaBox;

    /**
     * Private so that instances come only from bind, once every lookup has succeeded.
     */
    private ViewFeedNativeAdBinding(@NonNull NativeAdView rootView,
            @NonNull TextView adAge, @NonNull TextView adBadge, @NonNull TextView adBody,
            @NonNull TextView adCta, @NonNull TextView adDomain, @NonNull ImageView adIcon,
            @NonNull MediaView adMedia, @NonNull TextView adSponsored,
            @NonNull TextView adTitle, @NonNull TextView adWarning,
            @NonNull NativeAdView feedAdRoot, @NonNull FrameLayout feedMediaBox) {
        this.rootView = rootView;
        this.adAge = adAge;
        this.adBadge = adBadge;
        this.adBody = adBody;
        this.adCta = adCta;
        this.adDomain = adDomain;
        this.adIcon = adIcon;
        this.adMedia = adMedia;
        this.adSponsored = adSponsored;
        this.adTitle = adTitle;
        this.adWarning = adWarning;
        this.feedAdRoot = feedAdRoot;
        this.feedMediaBox = feedMediaBox;
    }

    @Override
    @NonNull
    public NativeAdView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root stays unattached and gets no LayoutParams from a
     * container.
     */
    @NonNull
    public static ViewFeedNativeAdBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewFeedNativeAdBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so that the inflater can derive LayoutParams for the root.
        // With attachToParent true, parent must be non-null because addView is called on it.
        View root = inflater.inflate(R.layout.view_feed_native_ad, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewFeedNativeAdBinding bind(@NonNull View rootView) {
        // id always holds the most recent lookup's ID, so the throw below reports exactly the
        // first view found missing. For example, if all ten ad_* views are found but
        // feed_media_box is absent, id ends as R.id.feed_media_box.
        int id;
        id = R.id.ad_age;
        TextView adAge = ViewBindings.findChildViewById(rootView, id);
        if (adAge != null) {
            id = R.id.ad_badge;
            TextView adBadge = ViewBindings.findChildViewById(rootView, id);
            if (adBadge != null) {
                id = R.id.ad_body;
                TextView adBody = ViewBindings.findChildViewById(rootView, id);
                if (adBody != null) {
                    id = R.id.ad_cta;
                    TextView adCta = ViewBindings.findChildViewById(rootView, id);
                    if (adCta != null) {
                        id = R.id.ad_domain;
                        TextView adDomain = ViewBindings.findChildViewById(rootView, id);
                        if (adDomain != null) {
                            id = R.id.ad_icon;
                            ImageView adIcon = ViewBindings.findChildViewById(rootView, id);
                            if (adIcon != null) {
                                id = R.id.ad_media;
                                MediaView adMedia = ViewBindings.findChildViewById(rootView, id);
                                if (adMedia != null) {
                                    id = R.id.ad_sponsored;
                                    TextView adSponsored = ViewBindings.findChildViewById(rootView, id);
                                    if (adSponsored != null) {
                                        id = R.id.ad_title;
                                        TextView adTitle = ViewBindings.findChildViewById(rootView, id);
                                        if (adTitle != null) {
                                            id = R.id.ad_warning;
                                            TextView adWarning = ViewBindings.findChildViewById(rootView, id);
                                            if (adWarning != null) {
                                                // The cast runs only after all ten ad_* lookups
                                                // succeed, so a tree missing one of them reports
                                                // that ID rather than failing here. A root that is
                                                // not a NativeAdView but has all those children
                                                // throws ClassCastException here, before
                                                // feed_media_box is checked.
                                                NativeAdView feedAdRoot = (NativeAdView) rootView;
                                                id = R.id.feed_media_box;
                                                FrameLayout feedMediaBox = ViewBindings.findChildViewById(rootView, id);
                                                if (feedMediaBox != null) {
                                                    return new ViewFeedNativeAdBinding(feedAdRoot,
                                                            adAge, adBadge, adBody, adCta, adDomain, adIcon,
                                                            adMedia, adSponsored, adTitle, adWarning,
                                                            feedAdRoot, feedMediaBox);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached from any failed lookup. getResourceName turns the numeric ID into its
        // package:type/name form for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
