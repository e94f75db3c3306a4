/*
 * Wraps an inflated item_native_ad view tree in an object whose final fields give direct access to
 * its NativeAdView root and nine required child views: seven TextViews, an ImageView and a
 * MediaView. Both inflate overloads end in bind, and bind can also be called on a tree that is
 * already inflated. bind looks each child up by ID in a fixed order and throws a
 * NullPointerException naming the first ID it cannot find, so any binding it returns has every
 * field set. The object keeps no other state, only references to views in that hierarchy.
 */
package com.brarania.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * Binding for the item_native_ad layout. The root is a NativeAdView holding the ad_* sub-views.
 */
public final class ItemNativeAdBinding implements ViewBinding {
    /**
     * Typed as NativeAdView rather than View so that getRoot can return the narrower type.
     */
    @NonNull
    private final NativeAdView rootView;

    @NonNull
    public final TextView adAge;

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
     * Private because instances come only from bind, after it has checked that every view is
     * present.
     */
    private ItemNativeAdBinding(@NonNull NativeAdView rootView,
            @NonNull TextView adAge, @NonNull TextView adBody, @NonNull TextView adCta,
            @NonNull TextView adDomain, @NonNull ImageView adIcon, @NonNull MediaView adMedia,
            @NonNull TextView adSponsored, @NonNull TextView adTitle,
            @NonNull TextView adWarning) {
        this.rootView = rootView;
        this.adAge = adAge;
        this.adBody = adBody;
        this.adCta = adCta;
        this.adDomain = adDomain;
        this.adIcon = adIcon;
        this.adMedia = adMedia;
        this.adSponsored = adSponsored;
        this.adTitle = adTitle;
        this.adWarning = adWarning;
    }

    @Override
    @NonNull
    public NativeAdView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root is not attached to any container and gets no
     * LayoutParams from one.
     */
    @NonNull
    public static ItemNativeAdBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemNativeAdBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so that the inflater can build LayoutParams for the root.
        // Attaching happens separately below, so a true attachToParent requires a non-null parent
        // for the addView call.
        View root = inflater.inflate(R.layout.item_native_ad, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemNativeAdBinding bind(@NonNull View rootView) {
        // id holds the ID of the latest lookup. When any lookup returns null, control falls out of
        // the nested ifs to the throw with that ID still set. For example, if ad_age and ad_body
        // are found but ad_cta is not, id is R.id.ad_cta and the message names it.
        int id;
        id = R.id.ad_age;
        TextView adAge = ViewBindings.findChildViewById(rootView, id);
        if (adAge != null) {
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
                                            // The root itself must be a NativeAdView. Any other
                                            // root type makes this cast throw ClassCastException
                                            // even when all children are present.
                                            return new ItemNativeAdBinding((NativeAdView) rootView,
                                                    adAge, adBody, adCta, adDomain, adIcon, adMedia,
                                                    adSponsored, adTitle, adWarning);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName turns the numeric ID into its package:type/name form for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
