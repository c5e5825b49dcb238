/*
 * Fixed set of DNS-over-HTTPS services, each bound to its query endpoint URL.
 */
package com.ixdabex.browser.config

enum class DohProvider(val endpoint: String) {
	ALIDNS("https://dns.alidns.com/dns-query"),
	DNSPOD("https://doh.pub/dns-query"),
	CLOUDFLARE("https://1.1.1.1/dns-query"),
	GOOGLE("https://dns.google/dns-query");
}
