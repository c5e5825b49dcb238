/*
 * Carries whether an HTTPS record and an ECH config exist, plus that config as optional Base64
 * text.
 */
package com.ixdabex.browser.security

data class EchStatus(
    val hasHttpsRecord: Boolean,
    val hasEchConfig: Boolean,
    val echConfigBase64: String?
)
