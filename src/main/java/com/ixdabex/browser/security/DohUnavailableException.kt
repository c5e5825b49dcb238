/*
 * Thrown when every provider in the chain failed with a network or runtime error.
 */
package com.ixdabex.browser.security

class DohUnavailableException(message: String) : DohException(message)
