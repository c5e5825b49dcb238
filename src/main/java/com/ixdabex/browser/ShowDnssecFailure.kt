/*
 * Turns the DoH indicator off, then shows the DNSSEC failure page.
 */
package com.ixdabex.browser

import com.ixdabex.browser.security.DohException

internal fun MainActivity.showDnssecFailure(e: DohException) {
    updateDohIndicator(on = false)
    showDnssecFailurePage(e.message ?: "DNSSEC verification error")
}
