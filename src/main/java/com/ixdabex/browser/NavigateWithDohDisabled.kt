/*
 * Sets the temporary DoH-disabled flag, turns both indicators off, shows a toast, then loads the
 * URL.
 */
package com.ixdabex.browser

import android.widget.Toast

internal fun MainActivity.navigateWithDohDisabled(urlString: String) {
    dohTemporarilyDisabled = true
    updateDohIndicator(on = false)
    updateEchIndicator(on = false)
    Toast.makeText(this, getString(R.string.doh_temporarily_disabled), Toast.LENGTH_LONG).show()
    webView.loadUrl(urlString)
}
