/*
 * Acquires one no-touch region handle when created, then sends that same handle with every set
 * call and with the release. Use runs in order: create, any number of setNoTouchRegion calls, then
 * destroy.
 */
package com.norletor.commonframework.input;

import android.content.Context;
import android.view.View;

/**
 * Holds one of the display's no-touch regions, taken from its no-touch service for a view's
 * window. The display has only a few such regions.
 */
public final class SMARTNoTouchRegionManager {
    /**
     * System service name of the display's no-touch service.
     */
    public static final String SERVICE = "smart_notouch";

    private final PlatformService service;
    private final NoTouchRegionHandle handle;

    private SMARTNoTouchRegionManager(PlatformService service, NoTouchRegionHandle handle) {
        this.service = service;
        this.handle = handle;
    }

    /**
     * Null where the platform has no no-touch service, or when none of its regions is free.
     */
    public static SMARTNoTouchRegionManager create(Context context, View view) {
        PlatformService service = PlatformService.get(context, SERVICE);
        if (service == null) {
            return null;
        }
        // The view's window token ties the region to its window; before the view is attached, that
        // token is null. A failed call also gives null here, so create returns null.
        NoTouchRegionHandle handle = (NoTouchRegionHandle) service.call("acquireNoTouchRegion", view.getWindowToken());
        return handle == null ? null : new SMARTNoTouchRegionManager(service, handle);
    }

    public void setNoTouchRegion(NoTouchRegion region) {
        service.call("setNoTouchRegion", handle, region);
    }

    /**
     * Gives the region back to the service.
     */
    public void destroy() {
        service.call("releaseNoTouchRegion", handle);
    }
}
