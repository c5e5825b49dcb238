/*
 * Resolves names by POSTing a wire-format DNS query to a DoH provider and falling back through a
 * fixed provider chain. query walks the chain from providerChain and calls queryWithProvider for
 * each provider. Network and runtime failures, including a non-2xx HTTP status, move on to the
 * next provider, while a DohException ends the search at once. queryWithProvider asks for DNSSEC
 * records, rejects rcodes other than NOERROR and NXDOMAIN, and keeps only answers of the asked
 * type or CNAME. queryHttpsRecord is query fixed to the HTTPS record type.
 */
package com.ixdabex.browser.security

import com.ixdabex.browser.config.AppConfig
import com.ixdabex.browser.config.DohProvider
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.xbill.DNS.DClass
import org.xbill.DNS.ExtendedFlags
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.OPTRecord
import org.xbill.DNS.Rcode
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.Type

class DohClient(
    private val httpClient: OkHttpClient,
    private val config: AppConfig,
) {
    private val mediaType = "application/dns-message".toMediaType()

    @Throws(DohException::class)
    fun query(hostname: String, type: Int): DohAnswer {
        val providers = providerChain()
        var lastAvailabilityError: String? = null

        for (provider in providers) {
            try {
                return queryWithProvider(hostname, type, provider)
            } catch (e: DohException) {
                throw e
            } catch (e: IOException) {
                // Only the latest failure is kept, so the final message names the last provider
                // tried.
                lastAvailabilityError = "${provider.name}: ${e.message ?: "network error"}"
            } catch (e: RuntimeException) {
                lastAvailabilityError = "${provider.name}: ${e.message ?: "runtime error"}"
            }
        }

        // For example, if the last provider threw an IOException with no message, the text ends in
        // " (<provider name>: network error)".
        val suffix = if (lastAvailabilityError != null) " ($lastAvailabilityError)" else ""
        throw DohUnavailableException("All DoH resolvers unavailable$suffix")
    }

    @Throws(DohException::class, IOException::class)
    private fun queryWithProvider(hostname: String, type: Int, provider: DohProvider): DohAnswer {
        // Name.fromString treats a name with a trailing dot as absolute, so "example.com" becomes
        // "example.com.".
        val fqdn = if (hostname.endsWith(".")) hostname else "$hostname."
        val query = Message.newQuery(Record.newRecord(Name.fromString(fqdn), type, DClass.IN))

        // EDNS0 with the DO bit so the resolver returns DNSSEC records
        query.addRecord(OPTRecord(4096, 0, 0, ExtendedFlags.DO, emptyList()), Section.ADDITIONAL)

        val req = Request.Builder()
            .url(provider.endpoint)
            .post(query.toWire().toRequestBody(mediaType))
            .header("Accept", "application/dns-message")
            .header("Content-Type", "application/dns-message")
            .build()

        val bytes = httpClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                // Thrown as IOException rather than DohException, so a non-2xx status lets query
                // try the next provider.
                throw IOException("HTTP ${resp.code}")
            }
            resp.body?.bytes() ?: throw DohException("DoH empty response")
        }

        val parsed = Message(bytes)
        val rcode = parsed.header.rcode
        // NXDOMAIN is accepted and yields an answer with no records.
        if (rcode != Rcode.NOERROR && rcode != Rcode.NXDOMAIN) {
            if (config.strictDnssec && rcode == Rcode.SERVFAIL) {
                throw DohException("DNSSEC validation failed at resolver (SERVFAIL)")
            }
            throw DohException("DoH resolver returned rcode=$rcode")
        }

        val answers = parsed.getSection(Section.ANSWER)
        val authority = parsed.getSection(Section.AUTHORITY)
        val adFlag = parsed.header.getFlag(Flags.AD.toInt())
        // Authentication needs both the resolver's AD flag and at least one RRSIG in the answer or
        // authority section; AD alone is not enough.
        val hasRrsig = (answers + authority).any { it.type == Type.RRSIG }
        // CNAME records are kept alongside the requested type; RRSIGs and all other types are
        // dropped.
        val typedAnswers = answers.filter { it.type == type || it.type == Type.CNAME }

        return DohAnswer(
            records = typedAnswers,
            dnssecAuthenticated = adFlag && hasRrsig,
        )
    }

    @Throws(DohException::class)
    fun queryHttpsRecord(hostname: String): DohAnswer {
        return query(hostname, Type.HTTPS)
    }

    private fun providerChain(): List<DohProvider> {
        // The configured provider is asked first, then the others in their listed order; the first
        // provider that answers wins.
        return listOf(config.dohProvider) + listOf(
            DohProvider.ALIDNS,
            DohProvider.DNSPOD,
            DohProvider.CLOUDFLARE,
            DohProvider.GOOGLE,
        ).filter { it != config.dohProvider }
    }
}
