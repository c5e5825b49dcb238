/*
 * Base failure type that DohClient.query rethrows at once instead of trying the next provider.
 */
package com.ixdabex.browser.security

open class DohException(message: String) : Exception(message)
