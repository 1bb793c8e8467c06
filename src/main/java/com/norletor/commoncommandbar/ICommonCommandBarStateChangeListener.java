/*
 * Callback handed each parsed StateChangeEvent; ClientIPC registers it as a persistent listener.
 */
package com.norletor.commoncommandbar;

import com.norletor.commoncommandbar.ipc.StateChangeEvent;

/**
 * Listener for the command bar's state change events (message 204).
 */
public interface ICommonCommandBarStateChangeListener {
    void onCommonCommandBarStateChange(StateChangeEvent stateChangeEvent);
}
