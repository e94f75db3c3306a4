/*
 * Passes the proxy to ProxyChecker.check with 4000 and returns that result unchanged.
 */
package com.brarania.app

import com.brarania.app.core.ProxyChecker
import com.brarania.app.core.ProxyInfo

internal suspend fun checkUserProxy(proxy: ProxyInfo): ProxyInfo? {
    return ProxyChecker.check(proxy, 4000)
}
