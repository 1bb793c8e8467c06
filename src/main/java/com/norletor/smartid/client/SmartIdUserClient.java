/*
 * Declares a SmartIdClient whose static check returns SMARTUserHandle.isOwnerUser() and does not
 * use its context.
 */
package com.norletor.smartid.client;

import android.content.Context;

import com.norletor.commonframework.SMARTUserHandle;

public class SmartIdUserClient extends SmartIdClient {
    public static boolean IsGuestUser(Context context) {
        return SMARTUserHandle.isOwnerUser();
    }

}
