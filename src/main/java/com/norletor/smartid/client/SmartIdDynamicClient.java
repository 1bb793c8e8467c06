/*
 * Gives apps the access token and account ID of the dynamic account by binding to a service in
 * another package. A single static subject, shared by every instance, holds the latest service
 * interface, or an empty reference after a disconnect. Each public getter goes through
 * runOnDynamicAccount, which waits for a live service. It then makes the remote call on the io
 * scheduler and turns the listener's callback into the Single's success or error.
 */
package com.norletor.smartid.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.norletor.smartid.IAsyncListener;
import com.norletor.smartid.ISmartIdDynamicClientService;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.atomic.AtomicReference;

import timber.log.Timber;

/**
 * This class provides applications a mechanism for requesting information about
 * the currently logged in dynamic account.
 */

public class SmartIdDynamicClient extends SmartIdClientOrProxyBase {

    /**
     * Lets each getter pass a single remote method reference; the result comes back through the
     * listener, not as a return value.
     */
    private interface DynamicAccountRunner {
        void run(ISmartIdDynamicClientService service, IAsyncListener listener)
                throws RemoteException;
    }

    /**
     * BehaviorSubject replays its latest value, so a call made after connecting gets the service
     * at once, and a call made before waits for it.
     */
    private static BehaviorSubject<AtomicReference<ISmartIdDynamicClientService>>
            serviceSubject;

    private final Context context;

    private static final ServiceConnection serviceConnection
            = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            serviceSubject.onNext(new AtomicReference<>(
                    ISmartIdDynamicClientService.Stub.asInterface(iBinder)));
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // An empty reference marks the disconnect, so getService waits for a reconnect instead
            // of using the old binder.
            serviceSubject.onNext(new AtomicReference<>());
        }
    };

    private boolean isBound;

    static {
        serviceSubject = BehaviorSubject.create();
    }

    /**
     * Constructor.
     * @param context The android context to use internally when binding to the dynamic client
     * service.
     */
    public SmartIdDynamicClient(Context context) {
        this.context = context;

        Intent intent = new Intent();
        intent.setClassName(
                "com.norletor.commandservice",
                "com.norletor.smartid.client.SmartIdDynamicClientService");

        // BIND_AUTO_CREATE starts the service if needed; the binder arrives later through
        // onServiceConnected.
        isBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        if (!isBound) {
            // The subject is static and stops emitting after onError, so pending and later calls
            // from every instance fail with this error.
            serviceSubject.onError(new RuntimeException(
                    "Unable to bind to dynamic client service"));
            Timber.e("Unable to bind to dynamic client service");
        }
    }

    public Single<String> getAccessToken() {
        return runOnDynamicAccount(ISmartIdDynamicClientService::getAccessToken);
    }

    public Single<String> getAccountId() {
        return runOnDynamicAccount(ISmartIdDynamicClientService::getAccountId);
    }

    /**
     * Empty references are skipped; firstOrError gives the first live service, or the subject's
     * error.
     */
    private Single<ISmartIdDynamicClientService> getService() {
        return serviceSubject
                .filter(atomicRef -> atomicRef.get() != null)
                .firstOrError()
                .map(AtomicReference::get);
    }

    private Single<String> runOnDynamicAccount(DynamicAccountRunner accountRunner) {
        return getService()
                .subscribeOn(Schedulers.io())
                .flatMap(iSmartIdDynamicClientService -> Single.create(emitter -> {
                    accountRunner.run(
                            iSmartIdDynamicClientService,
                            new IAsyncListener.Stub() {
                                @Override
                                public void onSuccess(String result) throws RemoteException {
                                    emitter.onSuccess(result);
                                }

                                @Override
                                public void onError(String errorMessage) throws RemoteException {
                                    // tryOnError drops the error quietly if the Single was already
                                    // disposed or finished.
                                    emitter.tryOnError(new Throwable((errorMessage)));
                                }
                            });
                }));
    }
}
