/*
 * Immutable browser settings plus two user-agent constants; the constructor defaults form the
 * initial configuration, with the mobile agent as the default.
 */
package com.ixdabex.browser.config

data class AppConfig(
	val dohProvider: DohProvider = DohProvider.ALIDNS,
	val strictDnssec: Boolean = true,
	val blockOnEchMissing: Boolean = false,
	val autoFallbackOnEchMissing: Boolean = true,
	val languageMode: LanguageMode = LanguageMode.AUTO,
	val unifiedUserAgent: String = MOBILE_GENERIC_UA
) {
	/**
	 * Resolves the DoH URL solely from the chosen provider's endpoint.
	 */
	fun effectiveDohEndpoint(): String {
		return dohProvider.endpoint
	}

	companion object {
		const val MOBILE_GENERIC_UA = "Mozilla/5.0 (Linux; Android 13; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/135.0.0.0 Mobile Safari/537.36"
		const val LEGACY_DESKTOP_UA = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/135.0.0.0 Safari/537.36"
	}
}
