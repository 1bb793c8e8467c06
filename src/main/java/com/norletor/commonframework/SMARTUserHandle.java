/*
 * Works out the user id from this process's uid and compares it with the default user.
 */
package com.norletor.commonframework;

import android.os.Process;

/**
 * The Android user this process runs as. The display boots into its default user, the shared
 * board account that owns it; signed-in people get users of their own.
 */
public final class SMARTUserHandle {
    /**
     * Uids of one user fill a range of this size, so the user id is the uid divided by it.
     */
    private static final int PER_USER_RANGE = 100000;
    private static final int DEFAULT_USER = 0;

    private SMARTUserHandle() {
    }

    public static int getUserHandle() {
        // For example, uid 1010045 / 100000 = 10, a signed-in user, while uid 10045 gives 0, the
        // default user.
        return Process.myUid() / PER_USER_RANGE;
    }

    public static boolean isDefaultUser() {
        return getUserHandle() == DEFAULT_USER;
    }

    /**
     * The owner is the default user: nobody is signed in.
     */
    public static boolean isOwnerUser() {
        return isDefaultUser();
    }
}
