/*
 * Holds one bookmark's title, URL and creation time in epoch milliseconds.
 */
package com.ixdabex.browser.data

data class BookmarkItem(
    val title: String,
    val url: String,
    val createdAt: Long,
)
