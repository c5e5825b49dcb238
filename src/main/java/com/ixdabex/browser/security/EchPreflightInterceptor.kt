/*
 * Looks up a host's HTTPS DNS record through DohClient and reports whether any record came back
 * and whether a record's text carries an ech= value.
 */
package com.ixdabex.browser.security

class EchPreflightInterceptor(
    private val dohClient: DohClient,
) {
    /**
     * Matches ech= followed by either a double-quoted value (group 1) or an unquoted run up to
     * whitespace (group 2).
     */
    private val echRegex = Regex("\\bech=(?:\"([^\"]+)\"|([^\\s]+))")

    @Throws(DohException::class)
    fun inspect(hostname: String): EchStatus {
        val https = dohClient.queryHttpsRecord(hostname)
        if (https.records.isEmpty()) {
            return EchStatus(hasHttpsRecord = false, hasEchConfig = false, echConfigBase64 = null)
        }

        val rows = https.records.map { it.rdataToString() }
        var echValue: String? = null
        for (row in rows) {
            val m = echRegex.find(row) ?: continue
            // An unmatched group yields an empty string, so a missing quoted value falls through
            // to group 2; the first record with a match wins.
            val value = m.groupValues.getOrNull(1)?.takeIf { it.isNotBlank() } ?: m.groupValues.getOrNull(2)
            if (value != null) {
                echValue = value
                break
            }
        }

        return EchStatus(
            hasHttpsRecord = true,
            hasEchConfig = !echValue.isNullOrBlank(),
            echConfigBase64 = echValue,
        )
    }
}
