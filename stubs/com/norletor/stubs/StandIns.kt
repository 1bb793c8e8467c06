package com.norletor.stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.IBinder
import android.provider.Settings
import com.norletor.commoncommandbar.ipc.IPCValues
import com.norletor.commonframework.SMARTPersistenceSettings
import com.norletor.commonframework.beta.BetaFeatureHelper
import com.norletor.commonframework.input.SMARTInputReceiver
import com.norletor.commonframework.input.SMARTNoTouchRegionManager
import com.norletor.commonframework.provider.AdvancedSettings
import java.nio.file.Files
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The programs the app talks to on the display, stood in for. Like those programs they are one
 * per process: the app's own singletons stay connected to them from one application to the next,
 * so register gives every application the same stand-ins, emptied.
 */
class StandIns private constructor() {
    val catalogue = WidgetCatalogue.load()
    val commandBar = CommandBarStandIn()
    val dynamicContent = DynamicContentServiceStandIn(catalogue, Files.createTempDirectory("widgets").toFile())
    val smartId = SmartIdServiceStandIn()
    val reportService = ReportServiceStandIn()
    val contentServices = ContentServicesServer(catalogue) { smartId.accessToken }
    val input = InputServiceStandIn()
    val noTouch = NoTouchServiceStandIn()
    lateinit var regionProvider: RegionProviderStandIn
        private set
    private lateinit var application: Application

    private fun registerWith(application: Application) {
        this.application = application
        commandBar.reset()
        dynamicContent.reset()
        smartId.reset()
        reportService.reset()
        contentServices.reset()
        input.reset()
        noTouch.reset()
        bind(IPCValues.COMMAND_BAR_SERVICE, commandBar.asBinder())
        bind(DynamicContentServiceStandIn.COMPONENT, dynamicContent)
        bind(SmartIdServiceStandIn.COMPONENT, smartId)
        bind(ReportServiceStandIn.COMPONENT, reportService)
        shadowOf(application).setSystemService(SMARTInputReceiver.SERVICE, input)
        shadowOf(application).setSystemService(SMARTNoTouchRegionManager.SERVICE, noTouch)
        regionProvider = Robolectric.setupContentProvider(RegionProviderStandIn::class.java, RegionProviderStandIn.AUTHORITY)
        regionProvider.urls["cs"] = contentServices.baseUrl
    }

    /**
     * The app names each service by its component alone, so that is what Robolectric matches.
     */
    private fun bind(component: ComponentName, binder: IBinder) =
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(component), component, binder)

    /**
     * The device settings of a set-up display: IQ mode, both beta features and data sharing on.
     */
    fun setUpDevice() {
        val resolver = application.contentResolver
        Settings.Secure.putInt(resolver, "user_setup_complete", 1)
        Settings.Global.putInt(resolver, SMARTPersistenceSettings.IQ_MODE, 1)
        Settings.Global.putInt(resolver, BetaFeatureHelper.SETTING_PREFIX + "overlay_widgets", 1)
        Settings.Global.putInt(resolver, BetaFeatureHelper.SETTING_PREFIX + "cs_store_widgets", 1)
        Settings.Global.putInt(resolver, AdvancedSettings.SHARE_DATA_USAGE, 1)
        setOnline(true)
    }

    /**
     * Gives the active network internet access, or takes it away.
     */
    fun setOnline(online: Boolean) {
        val connectivity = application.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    companion object {
        private var shared: StandIns? = null

        fun register(application: Application): StandIns =
            (shared ?: StandIns().also { shared = it }).apply { registerWith(application) }
    }
}
