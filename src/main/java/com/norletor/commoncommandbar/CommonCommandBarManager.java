/*
 * Implements a command bar client that forwards button changes and touch events over ClientIPC and
 * keeps local state in CommonCommandBarState. Button calls look up the messenger for the action ID
 * and hand it, with the change, to the state object. ClientIPC receives this object as its state
 * sender and calls pushState or pushGlobalButtonsState to have the state sent through a messenger.
 * init must create ClientIPC first, because the state object needs its package name.
 */
package com.norletor.commoncommandbar;

import android.content.Context;
import android.os.Messenger;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.norletor.commoncommandbar.buttons.enums.ButtonState;
import com.norletor.commoncommandbar.ipc.ClientIPC;
import com.norletor.commoncommandbar.persistence.CommonCommandBarState;

public class CommonCommandBarManager implements ICommonCommandBar, ClientIPC.IStateSender {

    private CommonCommandBarState commonCommandBarState;
    private ClientIPC clientIPC;
    private MotionEvent cachedTouchEvent;

    /**
     * Public construction always uses overlay mode; a subclass can call init with false.
     */
    public CommonCommandBarManager(Context context) { init(context, true); }
    protected void init(Context context, boolean isOverlay) {
        clientIPC = new ClientIPC(context, this);
        commonCommandBarState = new CommonCommandBarState(context, isOverlay, clientIPC.getPackageName(context));
    }

    @Override
    public void registerPersistent(Context context, final ICommonCommandBarStateListener listener) {
        Log.d("CommonCommandBarManager", "register deprecated state persistent listener");
        // Adapts the deprecated listener: each change message is reduced to its visible flag and
        // width.
        ICommonCommandBarStateChangeListener ipcListener = commonCommandBarStateChangeMessage -> listener.onCommonCommandBarStateChange(commonCommandBarStateChangeMessage.getVisible(), commonCommandBarStateChangeMessage.getWidth());
        clientIPC.registerPersistent(context, ipcListener);
    }

    @Override
    public void registerPersistent(Context context, ICommonCommandBarListener listener) {
        Log.d("CommonCommandBarManager", "register buttons persistent listener");
        clientIPC.registerPersistent(context, listener);
    }

    @Override
    public void registerPersistent(Context context, ICommonCommandBarPackageListener listener) {
        Log.d("CommonCommandBarManager", "register package persistent listener");
        clientIPC.registerPersistent(context, listener);
    }

    @Override
    public void unregisterPersistentListeners(Context context) {
        clientIPC.unregisterPersistentListeners(context);
    }

    @Override
    public void addButton(String actionId) {
        Log.d("CommonCommandBarManager", "addButton with id");
        commonCommandBarState.addButton(clientIPC.getMessengerForButton(actionId), actionId);
    }

    @Override
    public void setButtonVisibility(String actionId, boolean visibility) {
        Log.d("CommonCommandBarManager", "Change button visibility");
        commonCommandBarState.setButtonVisibility(clientIPC.getMessengerForButton(actionId), actionId, visibility);
    }

    @Override
    public void setButtonState(String actionId, ButtonState buttonState) {
        Log.d("CommonCommandBarManager", "Change button state");
        commonCommandBarState.setButtonState(clientIPC.getMessengerForButton(actionId), actionId, buttonState);
    }

    public void sendTouchEvent(MotionEvent motionEvent)
    {
        Log.d("CommonCommandBarManager", "send TouchEvent " + motionEvent);
        clientIPC.sendTouchEvent(motionEvent);
    }

    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only ACTION_DOWN is forwarded, first to ClientIPC.onTouch and then as a sent event;
            // returning false leaves the event to the view's own handling.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                clientIPC.onTouch(event);
                sendTouchEvent(event);
            }

            return false;
        }
    };

    /**
     * Reports ClientIPC's view of overlay mode, not the flag passed to init.
     */
    public boolean isOverlay()
    {
        return clientIPC.isOverlay();
    }

    // implement IStateSender:
    @Override
    public void pushState(Messenger messenger) {
        // After the state push in overlay mode, a cached touch event is sent once and then
        // cleared, so the next push does not replay it.
        commonCommandBarState.pushState(messenger, true, isOverlay());

        if (isOverlay())
        {
            if (cachedTouchEvent != null) {
                sendTouchEvent(cachedTouchEvent);
                cachedTouchEvent = null;
            }
        }
    }

    @Override
    public void pushGlobalButtonsState(Messenger messenger) {
        // Pushes only the global button state, without the touch replay done in pushState.
        commonCommandBarState.pushGlobalButtonsState(messenger);
    }
}
