/*
 * Pairs the kept answer records of one DNS reply with whether that reply counted as
 * DNSSEC-authenticated.
 */
package com.ixdabex.browser.security

import org.xbill.DNS.Record

data class DohAnswer(val records: List<Record>, val dnssecAuthenticated: Boolean)
