/*
 * Reads a string entry from a Bundle and parses it as JSON with a new Gson per call. The result is
 * null when the key is absent, or when parsing throws, in which case the error is logged first.
 */
package com.norletor.commondynamiccontentshared.utils

import android.os.Bundle

import com.google.gson.Gson

import java.lang.reflect.Type

import timber.log.Timber

/**
 * Takes a Type so that generic targets, such as lists of a class, can be parsed.
 */
fun <T> Bundle.getJson(key: String, typeOfT: Type): T? {
    val string = getString(key) ?: return null
    return try {
        Gson().fromJson<T>(string, typeOfT)
    } catch (e: Exception) {
        Timber.e("Unable to parse json")
        Timber.e(e)
        null
    }
}

fun <T> Bundle.getJson(key: String, classOfT: Class<T>): T? {
    val string = getString(key) ?: return null
    return try {
        Gson().fromJson(string, classOfT)
    } catch (e: Exception) {
        Timber.e("Unable to parse json")
        Timber.e(e)
        null
    }
}
