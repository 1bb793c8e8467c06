/*
 * Lists the search states: ready, searching, and network or unknown failure.
 */
package com.norletor.commondynamiccontentlib

enum class SearchStatus {
    READY, SEARCHING, NETWORK_ERROR, UNKNOWN_ERROR
}
