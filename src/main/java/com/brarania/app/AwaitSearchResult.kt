/*
 * Suspends on the activity's searchDeferred and returns its proxy; null when searchDeferred is
 * null.
 */
package com.brarania.app

import com.brarania.app.core.ProxyInfo

internal suspend fun MainActivity.awaitSearchResult(): ProxyInfo? = searchDeferred?.await()
