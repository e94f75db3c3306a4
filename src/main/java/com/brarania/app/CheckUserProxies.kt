/*
 * Gives the parallel check its own scope, returning once all checks finish.
 */
package com.brarania.app

import com.brarania.app.core.ProxyInfo
import kotlinx.coroutines.coroutineScope

internal suspend fun checkUserProxies(proxies: List<ProxyInfo>): List<ProxyInfo> {
    return coroutineScope { checkAllUserProxies(proxies) }
}
