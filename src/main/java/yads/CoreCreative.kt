/*
 * Pairs a nullable creative ID with a nullable campaign ID; equality compares both.
 */
package yads

data class CoreCreative(
    val creativeId: String?,
    val campaignId: String?,
)
