/*
 * Builds one share message from a string resource filled with the Play Store and APK links, and
 * offers several ways to send it. The first is a bottom sheet with Telegram, WhatsApp,
 * system-chooser and copy buttons. There are also standalone share, copy and copyLink calls. Each
 * sheet button dismisses the dialog before it acts. The Telegram and WhatsApp buttons open a web
 * share link through ACTION_VIEW, and fall back to the system chooser when that fails. Every
 * outward call catches any Throwable, so a failure is silent.
 */
package com.brarania.app.core

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.brarania.app.R

/**
 * Share kit — sends the Play Store link plus a direct APK link. The branded
 * sheet uses Telegram + WhatsApp + copy.
 */
object ShareKit {
    const val APK_URL = "https://downloads.example/apk/MTube-latest.apk"
    const val PLAY_URL = "https://play.google.com/store/apps/details?id=com.brarania.app"

    /**
     * share_text is formatted with two arguments, the Play link first and the APK link second.
     */
    fun message(context: Context): String =
        context.getString(R.string.share_text, PLAY_URL, APK_URL)

    fun openSheet(activity: Activity) {
        val view = activity.layoutInflater.inflate(R.layout.dialog_share, null)
        val dialog = BottomSheetDialog(activity)
        val text = message(activity)

        // The sheet shows only the Play link, while the message that gets shared carries both
        // links.
        view.findViewById<TextView>(R.id.shareLink).text = PLAY_URL

        view.findViewById<View>(R.id.btnShareTelegram).setOnClickListener {
            dialog.dismiss()
            if (!open(activity, telegramLink(text))) {
                share(activity, text)
            }
        }
        view.findViewById<View>(R.id.btnShareWhatsapp).setOnClickListener {
            dialog.dismiss()
            if (!open(activity, whatsAppLink(text))) {
                share(activity, text)
            }
        }
        view.findViewById<View>(R.id.btnShareMore).setOnClickListener {
            dialog.dismiss()
            share(activity, text)
        }
        view.findViewById<View>(R.id.btnShareCopy).setOnClickListener {
            dialog.dismiss()
            copy(activity, text)
        }

        dialog.setContentView(view)
        dialog.show()
        // Makes the window background transparent so only the inflated layout draws; the window
        // may be null, hence the safe call.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    /** Opens the system Android Share sheet. */
    fun share(context: Context, text: String = message(context)) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_subject))
            putExtra(Intent.EXTRA_TEXT, text)
        }
        val chooser = Intent.createChooser(intent, context.getString(R.string.share_sheet_title))
        try {
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK. The
            // flag goes on the chooser, because that is the intent actually started.
            if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
        } catch (_: Throwable) {
        }
    }

    /** Copies the sharing message so the user can paste it anywhere. */
    fun copy(context: Context, text: String = message(context)) {
        try {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.share_copy_label), text))
            Toast.makeText(context, R.string.share_copied, Toast.LENGTH_SHORT).show()
        } catch (_: Throwable) {
        }
    }

    /** Copies only the Play Store link. */
    fun copyLink(context: Context) {
        // Works like copy, but the clip holds only PLAY_URL, under its own label and with its own
        // toast.
        try {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.share_link_label), PLAY_URL))
            Toast.makeText(context, R.string.share_link_copied, Toast.LENGTH_SHORT).show()
        } catch (_: Throwable) {
        }
    }

    /**
     * Both values are percent-encoded with Uri.encode, so spaces or ampersands in the message
     * cannot break the query string. The Play link is sent as the url parameter and also appears
     * inside the text.
     */
    private fun telegramLink(text: String): String =
        "https://t.me/share/url?url=" + Uri.encode(PLAY_URL) + "&text=" + Uri.encode(text)

    /**
     * This link carries only the encoded message, which already contains both links.
     */
    private fun whatsAppLink(text: String): String =
        "https://api.whatsapp.com/send?text=" + Uri.encode(text)

    /**
     * Returns false when startActivity throws, for example when no app or browser handles the
     * link. The sheet buttons use that result to fall back to share().
     */
    private fun open(context: Context, url: String): Boolean = try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        true
    } catch (_: Throwable) {
        false
    }
}
