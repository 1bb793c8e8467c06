package com.norletor.stubs;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.norletor.commoncommandbar.ipc.IPCValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the display's command bar (system UI), which the app reaches by binding its
 * service. Not a rebuild of the bar: it registers one client, keeps what the client tells it
 * about its buttons, and sends the client the events a test asks for.
 */
public class CommandBarStandIn {
    private Messenger messenger;
    private Messenger clientMessenger;
    private Map<String, Bundle> buttons = new HashMap<>();
    private String lockState;
    private List<Integer> receivedWhats = new ArrayList<>();

    public CommandBarStandIn() {
        messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                receive(msg);
            }
        });
    }

    // forgets the client and everything it was told
    public void reset() {
        clientMessenger = null;
        buttons.clear();
        lockState = null;
        receivedWhats.clear();
    }

    // what Robolectric hands the client on bindService
    public IBinder asBinder() {
        return messenger.getBinder();
    }

    // data of the last 301/303/306 message for the button, null if none came
    public Bundle getButton(String buttonId) {
        return buttons.get(buttonId);
    }

    public String getLockState() {
        return lockState;
    }

    // every message what received, the ones inside a 201 setup message after the 201
    public List<Integer> getReceivedWhats() {
        return receivedWhats;
    }

    // 302 for the button, with the state the client last gave it (its state before the change)
    public void sendButtonChange(String buttonId) {
        Bundle data = new Bundle();
        data.putString(IPCValues.BUNDLE_KEY_BUTTON_ID, buttonId);

        Bundle button = buttons.get(buttonId);
        if (button != null && button.containsKey(IPCValues.BUNDLE_KEY_BUTTON_STATE)) {
            data.putString(IPCValues.BUNDLE_KEY_BUTTON_STATE, button.getString(IPCValues.BUNDLE_KEY_BUTTON_STATE));
        }

        sendToClient(302, data);
    }

    public void sendState(boolean visible, float width) {
        Bundle data = new Bundle();
        data.putBoolean("command_bar_visible", visible);
        data.putFloat("command_bar_width", width);

        sendToClient(204, data);
    }

    public void sendForegroundPackage(String packageName) {
        Bundle data = new Bundle();
        data.putString("command_bar_package", packageName);

        sendToClient(205, data);
    }

    private void receive(Message msg) {
        receivedWhats.add(msg.what);
        Bundle data = msg.getData();

        if (msg.what == IPCValues.REGISTER_CLIENT) {
            clientMessenger = msg.replyTo;
            sendToClient(100, null);
            sendToClient(120, null);
        } else if (msg.what == 201) {
            ArrayList<Message> messages = data.getParcelableArrayList("messages");

            for (Message message : messages) {
                receive(message);
            }
        } else if (msg.what == 301 || msg.what == 303 || msg.what == 306) {
            buttons.put(data.getString(IPCValues.BUNDLE_KEY_BUTTON_ID), new Bundle(data));
        }

        if (data.containsKey(IPCValues.BUNDLE_KEY_BUTTONS_LOCK)) {
            lockState = data.getString(IPCValues.BUNDLE_KEY_BUTTONS_LOCK);
        }
    }

    private void sendToClient(int what, Bundle data) {
        if (clientMessenger == null) {
            Log.d("CommandBarStandIn", "no client registered, not sending " + what);
            return;
        }

        Message message = Message.obtain();
        message.what = what;
        message.replyTo = messenger;
        if (data != null) {
            message.setData(data);
        }

        try {
            clientMessenger.send(message);
        } catch (RemoteException e) {
            Log.e("CommandBarStandIn", "failed to send " + what);
        }
    }
}
