/*
 * Binds to an external content service and publishes its AIDL interface through a StateFlow. The
 * constructor is private, so instances come only from the SingletonHolder1 companion, whose
 * factory passes the application context. Construction both binds with auto-create and starts the
 * service. Callers observe serviceClient, which is null until the connection callback fires and is
 * reset to null on disconnection, so they must handle a missing client.
 */
package com.norletor.commondynamiccontentshared

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.norletor.commondynamiccontentservice.internal.ICommonDynamicContentService
import com.norletor.commondynamiccontentshared.utils.SingletonHolder1
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow

@ExperimentalCoroutinesApi
public class CDCServiceClient private constructor(context: Context) {

    companion object : SingletonHolder1<CDCServiceClient, Context>({ CDCServiceClient(it.applicationContext) })

    public val serviceClient: MutableStateFlow<ICommonDynamicContentService?> = MutableStateFlow(null)

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder) {
            Log.d("CDCServiceClient","Service CommonDynamicContentService connected")
            // asInterface wraps the binder in a proxy for cross-process calls, or returns the
            // local object when the service runs in the same process.
            serviceClient.value = ICommonDynamicContentService.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Log.d("CDCServiceClient","Service CommonDynamicContentService disconnected")
            serviceClient.value = null
        }
    }

    init {
        Log.d("CDCServiceClient","Service CommonDynamicContentService initializing")
        Intent().also { intent ->
            intent.component = ComponentName(
                "com.norletor.commondynamiccontentservice",
                "com.norletor.commondynamiccontentservice.CommonDynamicContentService"
            )
            // BIND_AUTO_CREATE creates the service if needed; starting it as well keeps it alive
            // independent of this binding.
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            context.startService(intent)
        }
    }
}
