/*
 * Runs the saved-proxy race in a child scope, so it returns only after every check completes.
 */
package com.brarania.app

import com.brarania.app.core.ProxyInfo
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.coroutineScope

internal suspend fun raceSavedProxies(saved: List<ProxyInfo>, applied: AtomicBoolean): ProxyInfo? {
    return coroutineScope { awaitFirstSavedProxy(saved, applied) }
}
