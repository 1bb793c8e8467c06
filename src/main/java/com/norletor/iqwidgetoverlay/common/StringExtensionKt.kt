@file:JvmName("StringExtensionKt")

package com.norletor.iqwidgetoverlay.common

import java.security.MessageDigest

fun String.sha256(): String = hashWithAlgorithm("SHA-256")

private fun String.hashWithAlgorithm(algorithm: String): String {
    val messageDigest = MessageDigest.getInstance(algorithm)
    // toByteArray encodes as UTF-8 by default.
    val bytes = messageDigest.digest(this.toByteArray())
    // Lowercase hex with two digits per byte, so SHA-256 gives 64 characters.
    return bytes.fold("") { str, it -> str + "%02x".format(it) }
}
