/*
 * Declares the command bar client contract: listener registration per context, one call that drops
 * all persistent listeners, and button changes keyed by action ID.
 */
package com.norletor.commoncommandbar;

import android.content.Context;

import com.norletor.commoncommandbar.buttons.enums.ButtonState;

public interface ICommonCommandBar {
    @Deprecated
    void registerPersistent(Context context, ICommonCommandBarStateListener listener);
    void registerPersistent(Context context, ICommonCommandBarListener listener);
    void registerPersistent(Context context, ICommonCommandBarPackageListener listener);
    void unregisterPersistentListeners(Context context);
    void addButton(String actionId);
    void setButtonVisibility(String actionId, boolean visibility);
    void setButtonState(String actionId, ButtonState buttonState);
}
