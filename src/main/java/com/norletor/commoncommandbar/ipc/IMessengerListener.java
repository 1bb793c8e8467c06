/*
 * Two callbacks: a new messenger arriving from the bar, and the bar asking this client to hold.
 */
package com.norletor.commoncommandbar.ipc;

import android.os.Messenger;

/**
 * Receives the messengers the command bar hands to this client, and its hold message (107).
 */
public interface IMessengerListener {
    void onMessengerReceived(Messenger messenger);
    void onHold();
}
