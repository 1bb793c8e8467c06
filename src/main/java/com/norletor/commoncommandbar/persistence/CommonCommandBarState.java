/*
 * Keeps a client-side copy of the command bar configuration and sends it to the bar over a
 * Messenger. The copy covers buttons, lock state, visibility, minimizable flag, theme and toasts.
 * Each button change is merged into the stored ButtonInfo and sent at once as a single message.
 * pushState sends the lock state, any values that differ from DefaultValues, the theme and all
 * non-global buttons, wrapped into one code 201 message. pushGlobalButtonsState sends the global
 * buttons the same way. Because the stored state is updated even when no Messenger is available, a
 * later push can still replay it.
 */
package com.norletor.commoncommandbar.persistence;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.norletor.commoncommandbar.buttons.ButtonInfo;
import com.norletor.commoncommandbar.buttons.ButtonValues;
import com.norletor.commoncommandbar.buttons.enums.ButtonState;
import com.norletor.commoncommandbar.buttons.enums.ButtonsLockState;
import com.norletor.commoncommandbar.themes.ThemeInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class CommonCommandBarState {
    /**
     * Insertion order is kept, so pushState and pushGlobalButtonsState emit buttons in the order
     * they were first added.
     */
    private LinkedHashMap<String, ButtonInfo> buttons;
    private ButtonsLockState buttonsLockState;

    private boolean barVisible;
    private boolean barMinimizable;
    /**
     * Lets pushState tell an explicitly set minimizable flag from one that only came from
     * defaults, when skipImplicitMinimizable is requested.
     */
    private boolean barMinimizableExplicitlySet;
    private ThemeInfo barThemeInfo;


    private ThemeInfo defaultBarThemeInfo;
    private DefaultValues defaultValues;

    private String packageName;
    private boolean changeThemeOnLock;

    /**
     * Null means toasts were never configured, and then pushState sends no toast message.
     */
    private Boolean toastsEnabled;

    public CommonCommandBarState(Context context, boolean changeThemeOnLock, final String packageName){
        this.buttons = new LinkedHashMap<>();
        this.buttonsLockState = ButtonsLockState.BUTTONS_LOCK_NONE;

        this.packageName = packageName;
        this.defaultValues = new DefaultValues(context);

        // Starting from the defaults means a non-forced pushState sends neither flag until it is
        // changed.
        this.barVisible = this.defaultValues.isVisible();
        this.barMinimizable = this.defaultValues.isMinimizable();

        // MANIFEST
        this.defaultBarThemeInfo = new ThemeInfo.ThemeInfoBuilder(this.defaultValues.getTheme()).build();
        // The same instance as the default, so the theme comparison in pushState is equal until a
        // different theme is assigned.
        this.barThemeInfo = this.defaultBarThemeInfo;

        this.changeThemeOnLock = changeThemeOnLock;
    }

    public void addButton(Messenger messenger, String buttonId){
        // Only ids in standartButtons can be added by id; other buttons need a full ButtonInfo.
        if (!ButtonValues.standartButtons.contains(buttonId)){
            Log.e("CommonCommandBarState", "Failed to add non-standart button, use addCustomButton(ButtonInfo buttonInfo)");
            return;
        }

        if (buttons.containsKey(buttonId)){
            Log.w("CommonCommandBarState", "No need to add standart button again");
            return;
        }

        addButton(messenger, new ButtonInfo.ButtonInfoBuilder(buttonId).build());
    }

    public void addButton(Messenger messenger, ButtonInfo buttonInfo){
        // A global button whose visibility is unset gets visible true merged in before it is
        // stored.
        if (ButtonValues.globalButtons.contains(buttonInfo.getButtonId()) && buttonInfo.getVisible() == null){
            // global buttons are visible unless set otherwise
            buttonInfo.merge(new ButtonInfo.ButtonInfoBuilder(buttonInfo.getButtonId()).withVisible(true).build());
        }

        changeButton(messenger, buttonInfo, 301);
    }

    // Only standard buttons can be changed before they were added
    private void changeButton(Messenger messenger, ButtonInfo buttonInfo, int method){
        // An existing button absorbs the new fields, and the message is then built from the whole
        // merged info under the caller's method code.
        if (buttons.containsKey(buttonInfo.getButtonId())) {
            ButtonInfo oldButton = buttons.get(buttonInfo.getButtonId());
            oldButton.merge(buttonInfo);

            buttonInfo = oldButton;
        } else {
            // A missing button is stored when the method is 301. A standard button changed before
            // being added is stored and sent as 301; for example, setButtonVisibility on an
            // unadded standard id becomes an add. Non-standard ids are rejected.
            if (method == 301) {
                buttons.put(buttonInfo.getButtonId(), buttonInfo);
            } else if (!ButtonValues.standartButtons.contains(buttonInfo.getButtonId())){
                Log.e("CommonCommandBarState", "Can not change non-statndart button '" + buttonInfo.getButtonId() + "' that was not added");
                return;
            } else {
                buttons.put(buttonInfo.getButtonId(), buttonInfo);
                method = 301;
            }
        }

        // The map is already updated here, so a null messenger only skips the send; the change is
        // not lost for later pushes.
        sendButtonMessage(messenger, buttonInfo.createButtonMessage(this.packageName, method, this.buttonsLockState));
    }

    public void setButtonVisibility(Messenger messenger, String buttonId, boolean visible){
        changeButton(messenger,
                new ButtonInfo.ButtonInfoBuilder(buttonId).withVisible(visible).build(),
                303);
    }

    public void setButtonState(Messenger messenger, String buttonId, ButtonState state){
        changeButton(messenger,
                new ButtonInfo.ButtonInfoBuilder(buttonId).withState(state).build(),
                306);
    }

    public void pushState(Messenger messenger, boolean force, boolean skipImplicitMinimizable) {
        ArrayList<Message> messages = new ArrayList<>();

        // The lock message is always first, so the list is never empty and sendMessages sends
        // whenever the messenger is non-null.
        messages.add(createLockMessage(this.buttonsLockState));

        if (this.barVisible != this.defaultValues.isVisible() || force){
            messages.add(createBooleanMessage(202, this.barVisible));
        }

        if (this.barMinimizable != this.defaultValues.isMinimizable() || force){
            // With skipImplicitMinimizable set, the flag goes out only if
            // barMinimizableExplicitlySet, even when it differs from the default or force is true.
            if (!skipImplicitMinimizable || this.barMinimizableExplicitlySet) {
                messages.add(createBooleanMessage(206, this.barMinimizable));
            }
        }

        boolean buttonsLocked = !this.buttonsLockState.equals(ButtonsLockState.BUTTONS_LOCK_NONE);

        // While buttons are locked and changeThemeOnLock is on, "CCBThemeTranslucent" is sent in
        // place of barThemeInfo, regardless of whether the theme differs or force is set.
        if (!defaultBarThemeInfo.equals(barThemeInfo) || force || (buttonsLocked && changeThemeOnLock)){
            ThemeInfo themeToSet = (buttonsLocked && changeThemeOnLock) ? new ThemeInfo.ThemeInfoBuilder("CCBThemeTranslucent").build() : barThemeInfo;
            messages.add(themeToSet.createThemeMessage());
        }

        for (ButtonInfo buttonInfo: buttons.values()) {
            // global buttons are pushed separately
            if (!ButtonValues.globalButtons.contains(buttonInfo.getButtonId())) {
                messages.add(buttonInfo.createButtonMessage(this.packageName, 301, this.buttonsLockState));
            }
        }

        if(this.toastsEnabled != null){
            messages.add(createBooleanMessage(404, this.toastsEnabled));
        }

        sendMessages(messenger, messages);
    }


    // Pushes only the global buttons
    public void pushGlobalButtonsState(Messenger messenger){
        ArrayList<Message> messages = new ArrayList<>();

        for (ButtonInfo buttonInfo: this.buttons.values()){
            if (ButtonValues.globalButtons.contains(buttonInfo.getButtonId())){
                messages.add(buttonInfo.createButtonMessage(this.packageName, 301, this.buttonsLockState));
            }
        }

        // When no global buttons are stored, the list is empty and nothing is sent.
        sendMessages(messenger, messages);
    }

    private Message createBooleanMessage(int messageType, boolean value){
        Message message = Message.obtain();
        message.what = messageType;
        // The boolean travels in arg1 as 1 or 0.
        message.arg1 = (value) ? 1 : 0;

        return message;
    }

    private Message createLockMessage(ButtonsLockState state){
        Message m = Message.obtain();
        m.what = 350;

        Bundle data = new Bundle();
        // The lock state is sent as its enum constant name.
        data.putString("command_bar_buttons_lock", state.name());
        m.setData(data);

        return m;
    }

    private void sendButtonMessage(Messenger messenger, Message message){
        if (message != null && messenger != null){
            try {
                messenger.send(message);

            } catch (RemoteException e) {
                Log.e("CommonCommandBarState", "failed to send add button message");
            }
        }
    }

    // Sends all messages bundled into one setup message
    private void sendMessages(Messenger messenger, ArrayList<Message> messages){
        // The messages are put into the bundle as a parcelable list under "messages"; a
        // RemoteException is only logged, and the messages are neither retried nor kept.
        if (messenger != null && !messages.isEmpty()) {
            try {
                Message bundleMessage = Message.obtain();
                bundleMessage.what = 201;

                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("messages", messages);
                bundleMessage.setData(bundle);

                messenger.send(bundleMessage);
            } catch (RemoteException e) {
                Log.e("CommonCommandBarState", "failed to send setup messages");
            }
        }
    }
}
