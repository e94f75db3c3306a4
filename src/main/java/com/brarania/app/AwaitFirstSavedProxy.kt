/*
 * Checks every saved proxy at once in this scope and waits until all checks finish, even after one
 * has won.
 */
package com.brarania.app

import com.brarania.app.core.ProxyInfo
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.awaitFirstSavedProxy(saved: List<ProxyInfo>, applied: AtomicBoolean): ProxyInfo? {
    // Only the check that flips applied returns non-null, so this yields that proxy, or null for
    // an empty list.
    return saved.map { async { checkSavedProxy(it, applied) } }.awaitAll().firstOrNull { it != null }
}
