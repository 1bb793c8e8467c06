/*
 * Hashes a string's UTF-8 bytes with SHA-256, returning the digest as lowercase hex text.
 */
package com.norletor.iqwidgetoverlay.common

import java.security.MessageDigest

internal fun String.sha256() = this.hashWithAlgorithm("SHA-256")

private fun String.hashWithAlgorithm(algorithm: String): String {
    return MessageDigest
        .getInstance(algorithm)
        .digest(this.toByteArray())
        .joinToString(separator = "") { "%02x".format(it) }
}
