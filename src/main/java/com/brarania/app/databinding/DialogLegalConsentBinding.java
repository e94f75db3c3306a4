/*
 * Maps the legal consent dialog layout onto typed fields. inflate builds
 * R.layout.dialog_legal_consent and passes its root to bind, which looks up five child views by ID
 * and builds the binding only when all five are found. A missing ID stops the lookups and throws
 * NullPointerException naming that ID. A root that is not a FrameLayout fails the cast in bind.
 */
package com.brarania.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.brarania.app.R;

public final class DialogLegalConsentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnLegalAccept;

  @NonNull
  public final MaterialButton btnLegalDecline;

  @NonNull
  public final CheckBox cbLegalAccept;

  @NonNull
  public final LinearLayout legalCard;

  @NonNull
  public final TextView tvLegalLinks;

  private DialogLegalConsentBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnLegalAccept, @NonNull MaterialButton btnLegalDecline,
      @NonNull CheckBox cbLegalAccept, @NonNull LinearLayout legalCard,
      @NonNull TextView tvLegalLinks) {
    this.rootView = rootView;
    this.btnLegalAccept = btnLegalAccept;
    this.btnLegalDecline = btnLegalDecline;
    this.cbLegalAccept = cbLegalAccept;
    this.legalCard = legalCard;
    this.tvLegalLinks = tvLegalLinks;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLegalConsentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLegalConsentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout's own FrameLayout root. When
    // attaching is requested, addView does it, and that requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_legal_consent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLegalConsentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order, and id holds the ID being sought when a null breaks the block.
    // For example, a layout without legalCard passes the first three lookups and then reports
    // com.brarania.app:id/legalCard.
    missingId: {
      id = R.id.btnLegalAccept;
      MaterialButton btnLegalAccept = ViewBindings.findChildViewById(rootView, id);
      if (btnLegalAccept == null) {
        break missingId;
      }

      id = R.id.btnLegalDecline;
      MaterialButton btnLegalDecline = ViewBindings.findChildViewById(rootView, id);
      if (btnLegalDecline == null) {
        break missingId;
      }

      id = R.id.cbLegalAccept;
      CheckBox cbLegalAccept = ViewBindings.findChildViewById(rootView, id);
      if (cbLegalAccept == null) {
        break missingId;
      }

      id = R.id.legalCard;
      LinearLayout legalCard = ViewBindings.findChildViewById(rootView, id);
      if (legalCard == null) {
        break missingId;
      }

      id = R.id.tvLegalLinks;
      TextView tvLegalLinks = ViewBindings.findChildViewById(rootView, id);
      if (tvLegalLinks == null) {
        break missingId;
      }

      // The arguments must match the constructor's parameter order. The two MaterialButton
      // arguments are adjacent and would still compile if swapped, which would bind the accept
      // field to the decline button.
      return new DialogLegalConsentBinding((FrameLayout) rootView, btnLegalAccept, btnLegalDecline,
          cbLegalAccept, legalCard, tvLegalLinks);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
