/*
 * Wraps the input service: create looks it up once, and register and unregister forward receivers
 * to it by reflection.
 */
package com.norletor.commonframework.input;

import android.content.Context;
import android.view.ISMARTInputReceiver;

/**
 * Registers receivers with the display's input service, which hands each one the input events its
 * filter lets through, before any window sees them.
 */
public final class SMARTInputReceiver {
    /**
     * System service name of the display's input service.
     */
    public static final String SERVICE = "smart_input";

    private final PlatformService service;

    private SMARTInputReceiver(PlatformService service) {
        this.service = service;
    }

    /**
     * Null where the platform has no input service.
     */
    public static SMARTInputReceiver create(Context context) {
        PlatformService service = PlatformService.get(context, SERVICE);
        return service == null ? null : new SMARTInputReceiver(service);
    }

    /**
     * Failures are only logged by PlatformService, so this gives the caller no sign that
     * registration failed.
     */
    public void register(ISMARTInputReceiver receiver, InputEventFilter filter) {
        service.call("registerInputReceiver", receiver, filter);
    }

    public void unregister(ISMARTInputReceiver receiver) {
        service.call("unregisterInputReceiver", receiver);
    }
}
