/*
 * Immutable record of one visited page's title, URL and visit time.
 */
package com.ixdabex.browser.data

data class HistoryItem(
    val title: String,
    val url: String,
    val visitedAt: Long,
)
