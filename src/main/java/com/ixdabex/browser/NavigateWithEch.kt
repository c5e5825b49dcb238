package com.ixdabex.browser

import com.ixdabex.browser.security.EchStatus

internal fun MainActivity.navigateWithEch(ech: EchStatus, urlString: String) {
    // DoH shows as on in every branch, while ECH reflects only hasEchConfig.
    updateDohIndicator(on = true)
    updateEchIndicator(on = ech.hasEchConfig)
    if (ech.hasEchConfig) {
        webView.loadUrl(urlString)
    } else {
        // Without ECH the configured policy decides: block, load anyway, or ask the user
        if (config.blockOnEchMissing) {
            // Blocking wins over auto fallback when both flags are set.
            showBlockedByEchPolicy(urlString)
            return
        }
        if (config.autoFallbackOnEchMissing) {
            webView.loadUrl(urlString)
            return
        }
        showEchRiskDialog(urlString)
    }
}
