/*
 * Update description that UpdateChecker parses from downloaded JSON and then reads.
 */
package com.brarania.app.core

data class UpdateInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val forceAfterDays: Int,
    val forceBelowVersionCode: Int,
    val playUrl: String,
    val apkUrl: String,
    val notes: List<String>,
)
