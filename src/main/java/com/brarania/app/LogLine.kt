/*
 * Function object sending each line to Log.d under tag BraraNia.
 */
package com.brarania.app

import android.util.Log

internal object LogLine : (String) -> Unit {
    override fun invoke(line: String) { Log.d("BraraNia", line) }
}
