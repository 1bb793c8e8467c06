/*
 * Holder for a SmartIdDynamicClient, obtained through SingletonHolder1, whose factory builds the
 * client from the application context rather than the caller's Context.
 */
package com.norletor.commondynamiccontentshared

import android.content.Context
import com.norletor.commondynamiccontentshared.utils.SingletonHolder1
import com.norletor.smartid.client.SmartIdDynamicClient
import kotlinx.coroutines.ExperimentalCoroutinesApi

@ExperimentalCoroutinesApi
public object CDCSmartIdClient : SingletonHolder1<SmartIdDynamicClient, Context>({ SmartIdDynamicClient(it.applicationContext) })
