/*
 * Turns pasted text containing a YouTube link into a mobile watch URL, or null when no usable link
 * is found. It takes the first URL-like token and cuts trailing punctuation, then handles app
 * schemes, short links and full-site hosts separately.
 */
package com.brarania.app.core

import android.net.Uri
import java.util.Locale

object YouTubeLinks {
    fun normalize(raw: String?): String? {
        val input = raw?.trim().orEmpty()
        if (input.isEmpty()) return null

        // Without a URL token, the whole trimmed input is tried; trailing punctuation such as ")."
        // is cut so a link ending a sentence still parses.
        val candidate = (
            Regex("""(?:https?://|vnd\.youtube:|youtube:)\S+""")
                .find(input)
                ?.value
                ?: input
            ).trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '}', '"', '\'', '>', '»')
        val lower = candidate.lowercase(Locale.ROOT)

        if (lower.startsWith("vnd.youtube:") || lower.startsWith("youtube:")) {
            val afterScheme = candidate.substringAfter(':').trim().trimStart('/')
            if (afterScheme.isEmpty()) return null
            // For example, vnd.youtube:abc123?t=5 has no v= and becomes watch?v=abc123, dropping
            // the rest.
            val videoId = if (afterScheme.contains("v=")) {
                afterScheme.substringAfter("v=").substringBefore('&')
            } else {
                afterScheme.substringBefore('&').substringBefore('?')
            }
            return if (videoId.isNotEmpty()) "https://m.youtube.com/watch?v=$videoId" else null
        }

        if (!lower.startsWith("http")) return null
        val uri = Uri.parse(candidate)
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        val youtubeHost = host == "youtu.be" ||
            host == "www.youtu.be" ||
            host == "youtube.com" ||
            host.endsWith(".youtube.com") ||
            host == "youtube-nocookie.com" ||
            host.endsWith(".youtube-nocookie.com")
        if (!youtubeHost) return null

        val normalized = if (host == "youtu.be" || host == "www.youtu.be") {
            val videoId = uri.pathSegments.firstOrNull()?.trim().orEmpty()
            if (videoId.isEmpty()) return null
            buildString {
                append("https://m.youtube.com/watch?v=").append(videoId)
                // The short-link query is kept, so youtu.be/abc?t=5 becomes watch?v=abc&t=5.
                uri.query?.takeIf { it.isNotEmpty() }?.let { append('&').append(it) }
            }
        } else {
            // Path, query and fragment stay; only the scheme and host change.
            uri.buildUpon()
                .scheme("https")
                .authority("m.youtube.com")
                .build()
                .toString()
        }
        return normalized
    }
}
