/*
 * Shows freshly fetched HTML as the preview page, only while the current tab is a blank slot.
 */
package com.ixdabex.browser

internal fun MainActivity.loadFetchedPreview(fetched: String) {
    if (!isCurrentTabBlankSlot()) return
    webView.loadDataWithBaseURL(
        "https://app.example/preview.html",
        fetched,
        "text/html",
        "utf-8",
        null
    )
}
