/*
 * Maps the share dialog layout onto typed fields. inflate builds R.layout.dialog_share and passes
 * its root to bind. bind looks up four MaterialButton views and the shareLink TextView below the
 * LinearLayout root. It returns a binding only if all five are present; otherwise it throws
 * NullPointerException with the first missing ID.
 */
package com.brarania.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.brarania.app.R;

public final class DialogShareBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnShareCopy;

  @NonNull
  public final MaterialButton btnShareMore;

  @NonNull
  public final MaterialButton btnShareTelegram;

  @NonNull
  public final MaterialButton btnShareWhatsapp;

  @NonNull
  public final TextView shareLink;

  private DialogShareBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnShareCopy, @NonNull MaterialButton btnShareMore,
      @NonNull MaterialButton btnShareTelegram, @NonNull MaterialButton btnShareWhatsapp,
      @NonNull TextView shareLink) {
    this.rootView = rootView;
    this.btnShareCopy = btnShareCopy;
    this.btnShareMore = btnShareMore;
    this.btnShareTelegram = btnShareTelegram;
    this.btnShareWhatsapp = btnShareWhatsapp;
    this.shareLink = shareLink;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogShareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the LinearLayout root itself is returned and then bound.
    // attachToParent set to true requires a non-null parent for addView.
    View root = inflater.inflate(R.layout.dialog_share, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogShareBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before each call, so after a break it names the absent view. For example,
    // without btnShareTelegram the message ends in id/btnShareTelegram, and btnShareWhatsapp and
    // shareLink are never searched.
    missingId: {
      id = R.id.btnShareCopy;
      MaterialButton btnShareCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnShareCopy == null) {
        break missingId;
      }

      id = R.id.btnShareMore;
      MaterialButton btnShareMore = ViewBindings.findChildViewById(rootView, id);
      if (btnShareMore == null) {
        break missingId;
      }

      id = R.id.btnShareTelegram;
      MaterialButton btnShareTelegram = ViewBindings.findChildViewById(rootView, id);
      if (btnShareTelegram == null) {
        break missingId;
      }

      id = R.id.btnShareWhatsapp;
      MaterialButton btnShareWhatsapp = ViewBindings.findChildViewById(rootView, id);
      if (btnShareWhatsapp == null) {
        break missingId;
      }

      id = R.id.shareLink;
      TextView shareLink = ViewBindings.findChildViewById(rootView, id);
      if (shareLink == null) {
        break missingId;
      }

      // All four buttons share the MaterialButton type, so the compiler cannot catch these
      // arguments being out of order against the constructor's parameters.
      return new DialogShareBinding((LinearLayout) rootView, btnShareCopy, btnShareMore,
          btnShareTelegram, btnShareWhatsapp, shareLink);
    }
    // getResourceName yields the package:type/name form used in the message, which names the
    // layout ID that bind could not find.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
