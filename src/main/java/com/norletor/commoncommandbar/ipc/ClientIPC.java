/*
 * Links this process to the command bar service over Messengers. bind starts one binding;
 * onServiceConnected sends REGISTER_CLIENT with clientMessenger as replyTo, and the bar's replies
 * reach the handler, which passes the messengers it gets to the two IMessengerListener objects.
 * Those store barMessenger and globalButtonsMessenger and at once ask the IStateSender to replay
 * state into the new messenger. All three registerPersistent overloads share that single binding,
 * and unregisterPersistentListeners ends it.
 */
package com.norletor.commoncommandbar.ipc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.MotionEvent;

import com.norletor.commoncommandbar.ICommonCommandBarListener;
import com.norletor.commoncommandbar.ICommonCommandBarPackageListener;
import com.norletor.commoncommandbar.ICommonCommandBarStateChangeListener;
import com.norletor.commoncommandbar.buttons.ButtonChangeEvent;
import com.norletor.commoncommandbar.buttons.ButtonValues;

/**
 * This client's connection to the command bar: binds the bar's service, registers this client's
 * messenger with it and keeps the messengers the bar answers with.
 */
public class ClientIPC {
    /**
     * Called with each messenger the bar hands over, so state set before that messenger arrived is
     * sent through it then.
     */
    public interface IStateSender {
        void pushState(Messenger messenger);
        void pushGlobalButtonsState(Messenger messenger);
    }

    private IStateSender stateSender;
    private CommonCommandBarManagerHandler handler;
    private Messenger clientMessenger;
    private Messenger barMessenger;
    private Messenger globalButtonsMessenger;
    /**
     * True once a bindService call has succeeded and until it is undone; it keeps bind from
     * binding twice.
     */
    private boolean bound;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("ClientIPC", "connected to " + name);
            Message message = Message.obtain();
            message.what = IPCValues.REGISTER_CLIENT;
            message.replyTo = clientMessenger;

            try {
                // barMessenger is not taken from this binder: it comes later, in the bar's reply
                // to replyTo.
                new Messenger(service).send(message);
            } catch (RemoteException e) {
                Log.e("ClientIPC", "failed to register with command bar");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("ClientIPC", "disconnected from " + name);
            // The binding stays in place here, so bound is kept, and a reconnect registers again
            // through onServiceConnected.
            barMessenger = null;
            globalButtonsMessenger = null;
        }
    };

    // messenger for this client's buttons and state (100); on hold (107) nothing is sent until the
    // next 100
    private IMessengerListener messengerListener = new IMessengerListener() {
        @Override
        public void onMessengerReceived(Messenger messenger) {
            barMessenger = messenger;
            stateSender.pushState(messenger);
        }

        @Override
        public void onHold() {
            // Only the bar messenger is cleared; globalButtonsMessenger stays usable during a
            // hold.
            barMessenger = null;
        }
    };

    // messenger for global buttons (120)
    private IMessengerListener globalButtonsMessengerListener = new IMessengerListener() {
        @Override
        public void onMessengerReceived(Messenger messenger) {
            globalButtonsMessenger = messenger;
            stateSender.pushGlobalButtonsState(messenger);
        }

        @Override
        public void onHold() {
        }
    };

    public ClientIPC(Context context, IStateSender stateSender) {
        this.stateSender = stateSender;
        this.handler = new CommonCommandBarManagerHandler();
        this.clientMessenger = new Messenger(handler);

        // messengerListener is registered at once, so the bar's messenger reply reaches it after
        // any later binding.
        handler.register(null, null, messengerListener);
    }

    public String getPackageName(Context context) {
        return context.getPackageName();
    }

    public void registerPersistent(Context context, ICommonCommandBarStateChangeListener listener) {
        handler.setupStatePersistentListener(listener);
        bind(context);
    }

    /**
     * Wraps listener; the unlock event is only logged. globalButtonsMessengerListener is handed to
     * the handler together with it.
     */
    public void registerPersistent(Context context, final ICommonCommandBarListener listener) {
        handler.setupButtonsPersistentListener(new IPersistentCommonCommandBarListener() {
            @Override
            public void onButtonStateChanged(ButtonChangeEvent buttonChangeEvent) {
                listener.onButtonStateChanged(buttonChangeEvent);
            }

            @Override
            public void onGlobalButtonsUnlock() {
                Log.d("ClientIPC", "global buttons unlocked");
            }
        }, globalButtonsMessengerListener);
        bind(context);
    }

    public void registerPersistent(Context context, ICommonCommandBarPackageListener listener) {
        handler.setupPackagePersistentListener(listener);
        bind(context);
    }

    /**
     * Listeners are cleared first and the binding is undone after; unbindService does not call
     * onServiceDisconnected, so both messengers are cleared here.
     */
    public void unregisterPersistentListeners(Context context) {
        handler.setupStatePersistentListener(null);
        handler.setupButtonsPersistentListener(null, null);
        handler.setupPackagePersistentListener(null);

        if (bound) {
            // Uses the application context, as bind did; unbinding through a different context is
            // refused.
            context.getApplicationContext().unbindService(serviceConnection);
            bound = false;
            barMessenger = null;
            globalButtonsMessenger = null;
        }
    }

    /**
     * Null until the matching messenger arrives. For example, "button_widget_panel" gets
     * globalButtonsMessenger, and any other id gets barMessenger.
     */
    public Messenger getMessengerForButton(String buttonId) {
        return ButtonValues.globalButtons.contains(buttonId) ? globalButtonsMessenger : barMessenger;
    }

    public void sendTouchEvent(MotionEvent motionEvent) {
        if (barMessenger != null) {
            try {
                // MotionEvent.obtain copies the event, so the caller may recycle its own once this
                // returns; nothing is sent while no bar messenger is held, such as during a hold.
                barMessenger.send(Message.obtain(null, IPCValues.TOUCH_EVENT, MotionEvent.obtain(motionEvent)));
            } catch (RemoteException e) {
                Log.e("ClientIPC", "failed to send touch event");
            }
        }
    }

    public void onTouch(MotionEvent motionEvent) {
        handler.onTouch(motionEvent);
    }

    public boolean isOverlay() {
        return true;
    }

    private void bind(Context context) {
        if (!bound) {
            Intent intent = new Intent();
            intent.setComponent(IPCValues.COMMAND_BAR_SERVICE);
            // The result of bindService becomes bound, so a failed bind is tried again on the next
            // register call.
            bound = context.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }
}
