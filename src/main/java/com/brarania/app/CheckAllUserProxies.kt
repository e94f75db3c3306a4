/*
 * Checks all user proxies in parallel, waits for every check, and keeps only the non-null results
 * in input order.
 */
package com.brarania.app

import com.brarania.app.core.ProxyInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.checkAllUserProxies(proxies: List<ProxyInfo>): List<ProxyInfo> {
    return proxies.map { async { checkUserProxy(it) } }.awaitAll().filterNotNull()
}
