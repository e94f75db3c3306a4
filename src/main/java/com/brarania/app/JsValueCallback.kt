/*
 * Bridges a WebView JavaScript result into a suspended coroutine by resuming it with the returned
 * value.
 */
package com.brarania.app

import android.webkit.ValueCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class JsValueCallback(private val cont: CancellableContinuation<String?>) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) { cont.resume(value) }
}
