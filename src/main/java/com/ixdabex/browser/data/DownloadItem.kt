/*
 * Immutable record of one download: source URL, target file and MIME type, status and error text,
 * byte counts, speed, and user agent, referer and cookie strings.
 */
package com.ixdabex.browser.data

data class DownloadItem(
    val id: String,
    val fileName: String,
    val url: String,
    val createdAt: Long,
    val mimeType: String,
    val filePath: String,
    val status: String,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val speedBytesPerSec: Long,
    val errorMessage: String,
    val userAgent: String,
    val referer: String,
    val cookie: String,
)
