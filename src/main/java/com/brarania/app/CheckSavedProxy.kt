package com.brarania.app

import com.brarania.app.core.ProxyChecker
import com.brarania.app.core.ProxyInfo
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Every proxy is checked with a 4000 timeout; only the first to set applied returns non-null.
 */
internal suspend fun checkSavedProxy(proxy: ProxyInfo, applied: AtomicBoolean): ProxyInfo? {
    // Результат отдаёт только первый рабочий прокси, успевший выставить флаг applied.
    return ProxyChecker.check(proxy, 4000)?.takeIf { applied.compareAndSet(false, true) }
}
