package com.brarania.app

import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Клиент popup-WebView, созданного через JS window.open: сразу перенаправляем
 * исходный WebView на ссылку, а popup уничтожаем.
 */
class PopupWindowClient(private val web: AlwaysAwakeWebView) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        Log.d("BraraNia", "окно входа ведёт на $url")
        // Load the link in the main WebView first, then destroy the popup. Returning true stops
        // the popup loading it.
        web.loadUrl(url)
        view.destroy()
        return true
    }
}
