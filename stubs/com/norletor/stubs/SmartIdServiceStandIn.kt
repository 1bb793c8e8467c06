package com.norletor.stubs

import android.content.ComponentName
import com.norletor.smartid.IAsyncListener
import com.norletor.smartid.ISmartIdDynamicClientService

/**
 * Stand-in for the SMART ID dynamic client service (sign-in, in com.norletor.commandservice):
 * answers the access token and account id it was given, or an error for one it was not given.
 */
class SmartIdServiceStandIn : ISmartIdDynamicClientService.Stub() {
    var accessToken: String? = null
    var accountId: String? = null

    init {
        // Lets asInterface hand the app this object itself, as for any service in its own process.
        attachInterface(this, "com.norletor.smartid.ISmartIdDynamicClientService")
    }

    override fun asBinder() = this

    override fun getAccessToken(listener: IAsyncListener) = answer(listener, accessToken)

    override fun getAccountId(listener: IAsyncListener) = answer(listener, accountId)

    fun reset() {
        accessToken = "access-token"
        accountId = "teacher@example.org"
    }

    private fun answer(listener: IAsyncListener, value: String?) {
        if (value == null) listener.onError("Not signed in") else listener.onSuccess(value)
    }

    companion object {
        val COMPONENT = ComponentName("com.norletor.commandservice", "com.norletor.smartid.client.SmartIdDynamicClientService")
    }
}
