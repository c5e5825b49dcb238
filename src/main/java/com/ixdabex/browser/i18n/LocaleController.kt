/*
 * Maps the app's language setting to a locale list and passes it to AppCompat as the
 * application-wide locale override.
 */
package com.ixdabex.browser.i18n

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.ixdabex.browser.config.LanguageMode

object LocaleController {
    fun apply(mode: LanguageMode) {
        val locales = when (mode) {
            // An empty list clears the override, so the system locale applies.
            LanguageMode.AUTO -> LocaleListCompat.getEmptyLocaleList()
            LanguageMode.ENGLISH -> LocaleListCompat.forLanguageTags("en")
            LanguageMode.CHINESE -> LocaleListCompat.forLanguageTags("zh-CN")
        }
        AppCompatDelegate.setApplicationLocales(locales)
    }
}
