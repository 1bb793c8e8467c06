/*
 * Routes messages arriving from the command bar to the listeners a client has attached. There are
 * two groups of listeners. The regular listener is set through register and dropped by unregister.
 * The persistent listeners are set through the setup methods and are kept across unregister.
 * handleMessage switches on the message code and parses button and state payloads into event
 * objects before handing them on. Codes it does not recognise fall through to the superclass
 * handler. Replies that carry a Messenger go to the persistent messenger listener or to the
 * inherited messengerListener, depending on the code.
 */
package com.norletor.commoncommandbar.ipc;

import android.os.BaseBundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.MotionEvent;

import com.norletor.bindings.whiteboard.tools.PenProperties;
import com.norletor.boardtoolid.PointerProperties;
import com.norletor.commoncommandbar.ICommonCommandBarListener;
import com.norletor.commoncommandbar.ICommonCommandBarPackageListener;
import com.norletor.commoncommandbar.ICommonCommandBarStateChangeListener;
import com.norletor.commoncommandbar.IPenPickerListener;
import com.norletor.commoncommandbar.buttons.ButtonChangeEvent;
import com.norletor.commoncommandbar.buttons.ButtonValues;

public class CommonCommandBarManagerHandler extends CommonCommandBarHandler {
    protected ICommonCommandBarListener commonCommandBarListener;
    /**
     * The persistent listeners are only replaced by calling their setup methods again; unregister
     * does not touch them, so they keep receiving events between register cycles.
     */
    private ICommonCommandBarStateChangeListener persistentStateListener;
    private IPersistentCommonCommandBarListener persistentButtonsListener;
    private ICommonCommandBarPackageListener persistentPackageListener;
    private IMessengerListener persistentMsngrListener;
    private PenProperties fingerInkCache;
    private boolean penPickerPersistListener;

    private static MotionEvent.PointerProperties pointerProperties = new MotionEvent.PointerProperties();
    private static PointerProperties toolPointerProperties = new PointerProperties(pointerProperties);

    public void onTouch(MotionEvent event) {
    }

    public void setupPenPersistentListener(IPenPickerListener penPickerListener){
        // Only records whether a listener was passed; the listener object itself is not kept.
        penPickerPersistListener = penPickerListener != null;
    }

    public void setupStatePersistentListener(ICommonCommandBarStateChangeListener commonCommandBarStateChangeListener){
        persistentStateListener = commonCommandBarStateChangeListener;
    }

    /**
     * One call sets both the persistent button listener and the messenger listener that receives
     * code 120 replies, so passing null for either clears it.
     */
    public void setupButtonsPersistentListener(IPersistentCommonCommandBarListener commonCommandBarListener,
                                               IMessengerListener messengerListener){
        persistentButtonsListener = commonCommandBarListener;
        persistentMsngrListener = messengerListener;
    }

    public void setupPackagePersistentListener(ICommonCommandBarPackageListener commonCommandBarPackageListener){
        persistentPackageListener = commonCommandBarPackageListener;
    }

    public boolean hasPenListener() {
        return false;
    };

    public boolean hasPenPersistentListener() {
        return false;
    };

    public boolean hasStatePersistentListener(){
        return persistentStateListener != null;
    }

    public boolean hasButtonsPersistentListener(){
        return persistentButtonsListener != null;
    }

    public boolean hasPackagePersistentListener(){
        return persistentPackageListener != null;
    }

    public void register(ICommonCommandBarListener commonCommandBarListener, IPenPickerListener penPickerListener,
                         IMessengerListener messengerListener) {
        // The messenger listener goes to the superclass, and handleMessage later reads the
        // inherited messengerListener for codes 100 and 107.
        super.register(messengerListener);

        // A null argument leaves any previously registered listener in place instead of clearing
        // it; only unregister clears it.
        if (commonCommandBarListener != null) {
            this.commonCommandBarListener = commonCommandBarListener;
        }

        hasPenPersistentListener();
    }

    @Override
    public void unregister() {
        // Only the regular listener is cleared; persistent listeners stay attached.
        commonCommandBarListener = null;

        // fingerInkCache is dropped unless hasPenPersistentListener reports true.
        if (!hasPenPersistentListener()) {
            fingerInkCache = null;
        }

        super.unregister();
    }

    @Override
    public void handleMessage(Message msg) {
        BaseBundle data = msg.getData();

        switch (msg.what) {
            // buttons change
            case 302: {
                ButtonChangeEvent buttonChangeEvent
                        = ButtonChangeEvent.parseButtonChangeMessage(msg);

                // An unparseable button message is consumed here rather than passed to the
                // superclass.
                if (buttonChangeEvent == null){
                    return;
                }

                // Routing example: an id in globalButtons reaches only the persistent listener,
                // "button_id_none" reaches both, and any other id reaches only the regular
                // listener; if the matching listener is null, the event is dropped.
                boolean isGlobalButton = ButtonValues.globalButtons.contains(buttonChangeEvent.getButtonId());
                boolean isNoneButton = "button_id_none".equals(buttonChangeEvent.getButtonId());

                if ((isGlobalButton || isNoneButton) && persistentButtonsListener != null){
                    Log.d("CCBMngHandler", "persistent button event " + buttonChangeEvent.getButtonId());

                    persistentButtonsListener.onButtonStateChanged(buttonChangeEvent);
                }

                if ((!isGlobalButton || isNoneButton) && commonCommandBarListener != null){
                    Log.d("CCBMngHandler", "regular button event " + buttonChangeEvent.getButtonId());

                    commonCommandBarListener.onButtonStateChanged(buttonChangeEvent);
                }
                break;
            }

            // ignored messages
            case 405:
            // These codes are consumed so that they never reach the superclass handler.
            case 406:
            case 407:
            case 408: {
                break;
            }

            // state change event (visible, minimizable, width)
            case 204: {
                StateChangeEvent stateChangeEvent =
                        StateChangeEvent.parseStateChangeMessage(msg);

                // parseStateChangeMessage returns null when the message has no data, in which case
                // nothing is delivered.
                if (persistentStateListener != null && stateChangeEvent != null){
                    Log.d("CCBMngHandler", "persistent state change " + stateChangeEvent);

                    persistentStateListener.onCommonCommandBarStateChange(stateChangeEvent);
                }
                break;
            }

            // package change
            case 205: {
                if (persistentPackageListener != null && data != null){
                    // If the bundle lacks "command_bar_package", getString yields null and that
                    // null is passed to the listener.
                    persistentPackageListener.onActivePackageChanged(data.getString("command_bar_package"));
                }
                break;
            }

            // buttons unlocked
            case 351: {
                if (persistentButtonsListener != null){
                    Log.d("CCBMngHandler", "global buttons unlock event");
                    persistentButtonsListener.onGlobalButtonsUnlock();
                }
                break;
            }

            // special messages
            case 120: {
                Messenger messenger = msg.replyTo;

                // Both Messenger codes require msg.replyTo; 120 goes to the persistent messenger
                // listener and 100 to the inherited one.
                if (messenger != null && persistentMsngrListener != null){
                    persistentMsngrListener.onMessengerReceived(messenger);
                }
                break;
            }
            case 100: {
                Messenger messenger = msg.replyTo;

                if (messenger != null && messengerListener != null){
                    messengerListener.onMessengerReceived(messenger);
                }
                break;
            }
            case 107: {
                if (messengerListener != null){
                    messengerListener.onHold();
                }
                break;
            }
            default: {
                super.handleMessage(msg);
                break;
            }
        }
    }

}
