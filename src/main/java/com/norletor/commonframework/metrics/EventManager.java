/*
 * Forwards analytics requests from an app to a remote report service over a bound connection.
 * Every public request becomes a Message on a handler running on the main looper; while no service
 * proxy is set, copies are queued, and once the connection arrives the queue is replayed in order
 * before the new message. The proxy lives in an AtomicReference shared by the connection callbacks
 * and the handler. A failed bind or a disconnect schedules another bind attempt after a fixed
 * delay, repeating until bindService succeeds.
 */
package com.norletor.commonframework.metrics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.ArrayMap;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

public final class EventManager {
    private static final String TAG = "CF:EventManager";

    /**
     * Debug logging is on only for userdebug builds.
     */
    private static final boolean DEBUG = "userdebug".equals(Build.TYPE);

    private static final Intent REPORT_SERVICE_INTENT = new Intent()
            .setComponent(new ComponentName("com.norletor.reportservice", "com.norletor.reportservice.system.ReportProxyService"));
    /**
     * Milliseconds between bind attempts, i.e. 20 seconds.
     */
    private static final int RECONNECT_DELAY = 20000;
    private static EventManager eventManagerInstance;

    private final Context applicationContext;
    private final Map<String, String> applicationProperties = new ArrayMap<>();
    /**
     * Null whenever no connection is live; the handler checks it to decide whether to send or
     * cache.
     */
    private final AtomicReference<IAnalyticsService> analyticsService = new AtomicReference<>(null);
    private final QueueMessagesHandler queueHandler = new QueueMessagesHandler(analyticsService);
    /**
     * Created with no Looper argument, so it runs on the looper of the thread that first
     * constructs the manager; that thread must have one.
     */
    private final Handler reconnectHandler = new Handler();
    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (DEBUG) Log.d(TAG, " reconnecting to service ");
            // Keeps retrying every RECONNECT_DELAY until bindService returns true.
            if (!bindToService()) {
                scheduleReconnect();
            }
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Cancels any pending retry, publishes the proxy, then posts SEND_CACHED_EVENTS so
            // cached requests are replayed even if no new request arrives.
            reconnectHandler.removeCallbacks(reconnectRunnable);
            analyticsService.set(IAnalyticsService.Stub.asInterface(service));
            queueHandler.sendMessage(queueHandler.obtainMessage(QueueMessagesHandler.SEND_CACHED_EVENTS));
            if (DEBUG) Log.d(TAG, " onServiceConnected() ");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the proxy makes later requests go to the cache until the service returns.
            analyticsService.set(null);
            if (DEBUG) Log.d(TAG, " onServiceDisconnected() ");
            scheduleReconnect();
        }
    };

    /**
     * The first call creates the instance from ctx's application context; ctx is ignored on later
     * calls.
     */
    public static EventManager getInstance(Context ctx) {
        if (eventManagerInstance == null) {
            synchronized (EventManager.class) {
                if (eventManagerInstance == null) {
                    eventManagerInstance = new EventManager(ctx);
                }
            }
        }

        return eventManagerInstance;
    }

    private EventManager(Context ctx) {
        applicationContext = ctx.getApplicationContext();
        setAppProperties();
        // A false return means the system would not bind, so the first retry is scheduled here; a
        // true return waits for onServiceConnected.
        if (!bindToService()) {
            scheduleReconnect();
        }
    }

    private boolean bindToService() {
        if (DEBUG) Log.d(TAG, "bindToService was called");
        // BIND_AUTO_CREATE starts the service if it is not running; any exception is logged and
        // treated like a refused bind.
        try {
            if (DEBUG) Log.d(TAG, "binding ReportService");
            return applicationContext.bindService(REPORT_SERVICE_INTENT, serviceConnection, Context.BIND_AUTO_CREATE);

        } catch (Exception e) {
            Log.e(TAG, "Cannot bind to EventManager service!", e);
        }
        return false;
    }

    private boolean unbindService(Context context) {
        // Unbinds only while a proxy is set; with none it returns false without touching the
        // connection.
        IAnalyticsService service = analyticsService.get();
        if (service == null) {
            return false;
        }

        try {
            context.unbindService(serviceConnection);
            return true;

        } catch (Exception e) {
            Log.e(TAG, "Cannot unbind from EventManager!", e);
        }

        return false;
    }

    private void scheduleReconnect() {
        if (DEBUG) Log.d(TAG, " reconnecting to service (with delay) ");
        // Removing first keeps at most one retry pending, so repeated failures do not stack
        // attempts.
        reconnectHandler.removeCallbacks(reconnectRunnable);
        reconnectHandler.postDelayed(reconnectRunnable, RECONNECT_DELAY);
    }

    /**
     * Sets whether events collection should be enabled or disabled.
     *
     * @param isEnabled true to enable, false to disable.
     */
    public void setEnabled(boolean isEnabled) {
        // The boolean is boxed into msg.obj; processMessage only forwards it when obj is a
        // Boolean.
        queueHandler.sendMessage(queueHandler.obtainMessage(QueueMessagesHandler.SET_ENABLED, isEnabled));
    }

    /**
     * Confirms to record in the testing environment
     */
    public void setTesting() {
        queueHandler.sendMessage(queueHandler.obtainMessage(QueueMessagesHandler.SET_TESTING));
    }

    /**
     * Requests the analytics service to flush its events immediately.
     */

    public void flush() {
        queueHandler.sendMessage(queueHandler.obtainMessage(QueueMessagesHandler.FLUSH));
    }

    /**
     * Track an event.
     * <p>
     * The request is queued and handed to the analytics service once it is connected.
     *
     * @param properties  A bundle containing the key value pairs of the properties to include in this event.
     */
    public void trackEvent(Context context, Bundle properties) {
        // Sent to the service only if properties is a non-null Bundle; otherwise the message is
        // consumed without a call.
        queueHandler.sendMessage(queueHandler.obtainMessage(QueueMessagesHandler.TRACK_EVENT, properties));
    }

    /**
     * Registers super properties.
     *
     * @param superProperties List of properties contains super properties to set
     */
    public void registerSuperProperty(Context context, Bundle superProperties) {
        queueHandler.sendMessage(queueHandler.obtainMessage(QueueMessagesHandler.REGISTER_SUPER_PROPERTY, superProperties));
    }

    /**
     * Remove a single superProperty.
     *
     * <p>See also {@link #registerSuperProperty(Context, Bundle)}
     *
     * @param superPropertyName name of the property to unregister
     */
    public void unregisterSuperProperty(Context context, String superPropertyName) {
        queueHandler.sendMessage(queueHandler.obtainMessage(QueueMessagesHandler.UNREGISTER_SUPER_PROPERTY, superPropertyName));
    }

    private void setAppProperties() {
        try {
            final PackageManager packageManager = applicationContext.getPackageManager();
            final PackageInfo packageInfo = packageManager.getPackageInfo(applicationContext.getPackageName(), 0);
            // If the package lookup fails, the version entries are left out and only the
            // application id is recorded.
            applicationProperties.put("Iq App Build Number", String.valueOf(packageInfo.versionCode));
            applicationProperties.put("Iq App Version", packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Outside a binder call Binder.getCallingUid returns this process's own uid, so this names
        // the package running the manager.
        final String packageName = applicationContext.getPackageManager().getNameForUid(Binder.getCallingUid());
        applicationProperties.put("Application Id", packageName);
        if (DEBUG) {
            for (Map.Entry<String, String> entry : applicationProperties.entrySet()) {
                Log.d(TAG, "app property: " + entry.getKey() + ":" + entry.getValue());
            }
        }
    }

    public Map<String, String> getAppProperties() {
        // Returns the live map rather than a copy, so callers' changes show up here.
        return applicationProperties;
    }

    private static final class QueueMessagesHandler extends Handler {

        /**
         * Message codes; SEND_CACHED_EVENTS only triggers the replay and has no case in
         * processMessage.
         */
        private static final int SEND_CACHED_EVENTS = 200;
        private static final int TRACK_EVENT = 300;
        private static final int SET_ENABLED = 400;
        private static final int SET_TESTING = 401;
        private static final int FLUSH = 402;
        private static final int REGISTER_SUPER_PROPERTY = 500;
        private static final int UNREGISTER_SUPER_PROPERTY = 501;

        /**
         * Copies of requests made while no proxy was set, oldest first; only this main-looper
         * handler touches it.
         */
        private final Queue<Message> messagesCache = new ArrayDeque<>();
        private final AtomicReference<IAnalyticsService> analyticsService;

        QueueMessagesHandler(AtomicReference<IAnalyticsService> service) {
            // Binding to the main looper serialises all requests and cache access on one thread,
            // whichever thread calls the public methods.
            super(Looper.getMainLooper());

            analyticsService = service;
        }

        @Override
        public void handleMessage(Message msg) {
            if (DEBUG && msg.what == SEND_CACHED_EVENTS) {
                Log.d(TAG, "try to send cached events");
            }
            IAnalyticsService service = analyticsService.get();
            if (service == null) {
                cacheMessage(msg);
                return;
            }

            // The cache drains before the current message so requests reach the service in call
            // order. A cached message is removed only after it is sent or fails with a plain
            // RemoteException, which drops it.
            while (!messagesCache.isEmpty()) {
                Message message = messagesCache.element();
                try {
                    processMessage(service, message);

                } catch (DeadObjectException e) {
                    // A dead binder stops the drain: the failed cached message stays at the head
                    // for the next attempt and the current message joins the tail.
                    Log.e(TAG, "Failed process message: " + message.what, e);
                    cacheMessage(msg);
                    return;

                } catch (RemoteException e) {
                    Log.e(TAG, "Ignoring failed message: " + message.what, e);
                }

                messagesCache.remove().recycle();
            }

            try {
                processMessage(service, msg);

            } catch (DeadObjectException e) {
                // A dead binder on the current message caches a copy for replay; other
                // RemoteExceptions drop it after logging.
                Log.e(TAG, "Failed process message: " + msg.what, e);
                cacheMessage(msg);

            } catch (RemoteException e) {
                Log.e(TAG, "Ignoring failed message: " + msg.what, e);
            }
        }

        private void cacheMessage(Message msg) {
            if (msg.what != SEND_CACHED_EVENTS) {
                if (DEBUG) Log.d(TAG, "caching msg");
                // Message.obtain(msg) copies the message because the looper recycles the original
                // once handleMessage returns; SEND_CACHED_EVENTS is never cached since it carries
                // no request.
                messagesCache.add(Message.obtain(msg));
            }
        }

        private void processMessage(IAnalyticsService service, Message msg) throws RemoteException {
            switch (msg.what) {
                // Cases that take an argument check obj's type and skip the call when it does not
                // match, so a null Bundle or String is dropped without a call.
                case TRACK_EVENT:
                    if (msg.obj instanceof Bundle) {
                        if (DEBUG) Log.d(TAG, "request track event");
                        service.track((Bundle) msg.obj);
                    }
                    break;
                case SET_ENABLED:
                    if (msg.obj instanceof Boolean) {
                        if (DEBUG) Log.d(TAG, "request Set enabled");
                        service.setEnabled((Boolean) msg.obj);
                    }
                    break;
                case SET_TESTING:
                    if (DEBUG) Log.d(TAG, "request Set testing");
                    service.setTesting();
                    break;
                case FLUSH:
                    if (DEBUG) Log.d(TAG, "request Flush");
                    service.flush();
                    break;
                case REGISTER_SUPER_PROPERTY:
                    if (msg.obj instanceof Bundle) {
                        if (DEBUG) Log.d(TAG, "request register super property");
                        service.registerSuperProperty((Bundle) msg.obj);
                    }
                    break;
                case UNREGISTER_SUPER_PROPERTY:
                    if (msg.obj instanceof String) {
                        if (DEBUG) Log.d(TAG, "request unregister super property");
                        service.unregisterSuperProperty((String) msg.obj);
                    }
                    break;
            }
        }
    }
}
