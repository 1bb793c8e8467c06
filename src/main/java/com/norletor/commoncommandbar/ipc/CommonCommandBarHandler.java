/*
 * Base Handler bound to the main looper, so messages from the bar are handled on the UI thread,
 * whichever thread the Messenger receives them on. It stores one messenger listener for
 * subclasses; handleMessage here only logs the what.
 */
package com.norletor.commoncommandbar.ipc;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Main looper Handler for messages from the command bar; keeps the messenger listener.
 */
public class CommonCommandBarHandler extends Handler {
    protected IMessengerListener messengerListener;

    public CommonCommandBarHandler() {
        super(Looper.getMainLooper());
    }

    public void register(IMessengerListener messengerListener) {
        this.messengerListener = messengerListener;
    }

    public void unregister() {
        messengerListener = null;
    }

    @Override
    public void handleMessage(Message msg) {
        Log.d("CCBHandler", "unhandled message " + msg.what);
    }
}
