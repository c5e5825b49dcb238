/*
 * Lists the three language settings: automatic, English and Chinese.
 */
package com.ixdabex.browser.config

enum class LanguageMode {
    AUTO,
    ENGLISH,
    CHINESE,
}
