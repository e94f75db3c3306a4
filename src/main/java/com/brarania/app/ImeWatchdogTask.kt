/*
 * Re-runs the refocus script each second while the keyboard shows and no custom view is up.
 */
package com.brarania.app

class ImeWatchdogTask(
    private val token: Int,
    private val activity: MainActivity,
    private val web: AlwaysAwakeWebView
) : Runnable {
    var ticks = 0
    override fun run() {
        // A different token stops this chain.
        if (token != activity.imeWatchdogToken) return
        if (!activity.isImeVisible() || activity.customView != null) return
        // Ticks 0 to 10 pass, so at most 11 runs.
        if (ticks++ > 10) return
        web.evaluateJavascript(activity.jsRefocusEditable, null)
        web.postDelayed(this, 1_000)
    }
}
