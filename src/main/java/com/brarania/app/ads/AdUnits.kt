package com.brarania.app.ads

/**
 * ID рекламных блоков Yandex Mobile Ads.
 */
object AdUnits {
    /**
     * Each ID here is passed to load as adUnitId; a blank ID loads nothing.
     */
    const val BANNER = "R-M-XXXXXXXX-1"
    const val NATIVE = "R-M-XXXXXXXX-2"
    const val REWARDED = "R-M-XXXXXXXX-3"
}
