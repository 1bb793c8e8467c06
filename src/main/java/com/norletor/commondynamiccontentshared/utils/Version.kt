package com.norletor.commondynamiccontentshared.utils

/**
 * A widget version, ordered by major, then minor, then micro.
 */
data class Version(val major: Int, val minor: Int, val micro: Int) : Comparable<Version> {
    override fun compareTo(other: Version) =
        compareValuesBy(this, other, Version::major, Version::minor, Version::micro)
}

/**
 * Same major and a minor not lower; micro is ignored. 2.3 replaces 2.1, but not 3.0.
 */
fun Version.isValidReplacementFor(withVersion: Version): Boolean {
    return major == withVersion.major && minor >= withVersion.minor
}

/**
 * Missing parts default to 0 ("4" gives 4.0.0); a part that is not a number gives null.
 */
fun String.parseVersion(): Version? {
    val list = split(".").map { it.toIntOrNull() ?: return null }
    val major = list.getOrNull(0)

    return major?.let {
        val minor = list.getOrNull(1) ?: 0
        val micro = list.getOrNull(2) ?: 0
        Version(it, minor, micro)
    }
}
