/*
 * Wraps a system service object whose type is not known at compile time and calls its methods by
 * name through reflection.
 */
package com.norletor.commonframework.input;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * A service of the display's own platform, found by name among the system services and called by
 * reflection, as its classes are not part of the SDK.
 */
final class PlatformService {
    private final Object service;

    private PlatformService(Object service) {
        this.service = service;
    }

    /**
     * Null where the platform has no such service.
     */
    static PlatformService get(Context context, String name) {
        Object service = context.getSystemService(name);
        return service == null ? null : new PlatformService(service);
    }

    /**
     * Calls the service's public method of that name and argument count. Failures are logged and
     * give null.
     */
    Object call(String methodName, Object... args) {
        // getMethods includes inherited public methods and lists them in no set order, so among
        // overloads with the same argument count, whichever comes first is called.
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    // A wrong argument type, a thrown exception or a void method all end up as
                    // null here, so a null result does not tell failure from success.
                    return method.invoke(service, args);
                } catch (Exception e) {
                    Log.e("PlatformService", "Call failed: " + methodName, e);
                    return null;
                }
            }
        }
        Log.e("PlatformService", "No such call: " + methodName);
        return null;
    }
}
