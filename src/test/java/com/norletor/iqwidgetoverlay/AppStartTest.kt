/*
 * Checks how the application's onCreate plants Timber's DebugTree. When the user is unlocked it
 * plants it at once. During direct boot it registers one ACTION_USER_UNLOCKED receiver instead,
 * which is removed after the first unlock. Timber's forest and the static fields of
 * UserUnlockedReceiver are cleared before and after each test, since they outlast the application
 * Robolectric builds per test.
 */
package com.norletor.iqwidgetoverlay

import android.content.Intent
import android.os.UserManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Before
    fun setUp() {
        registerStandIns()
        resetProcessState()
    }

    @After
    fun tearDown() = resetProcessState()

    /**
     * Timber's forest and UserUnlockedReceiver's companion live as long as the process, which here
     * outlasts each test's application.
     */
    private fun resetProcessState() {
        Timber.uprootAll()
        // Both static fields are reset by reflection, so a receiver or callback from an earlier
        // test can't answer this test's broadcast.
        ReflectionHelpers.setStaticField(UserUnlockedReceiver::class.java, "onUserUnlocked", null)
        ReflectionHelpers.setStaticField(UserUnlockedReceiver::class.java, "userUnlockedReceiver", null)
    }

    /**
     * Only receivers whose filter has ACTION_USER_UNLOCKED are counted.
     */
    private fun unlockReceivers() =
        shadowOf(application).registeredReceivers.filter { it.intentFilter.hasAction(Intent.ACTION_USER_UNLOCKED) }

    @Test
    fun unlockedUserGetsTheDebugTreeAtOnce() {
        // Called directly after setUp's reset, so onCreate runs against the cleared state.
        application.onCreate()

        assertTrue(Timber.forest().single() is Timber.DebugTree)
        assertTrue(unlockReceivers().isEmpty())
    }

    @Test
    fun directBootPlantsTheDebugTreeOnceTheUserUnlocks() {
        // Robolectric's UserManager then reports the user as locked, as in direct boot.
        shadowOf(application.getSystemService(UserManager::class.java)).setUserUnlocked(false)
        application.onCreate()
        assertEquals(0, Timber.treeCount())
        assertEquals(1, unlockReceivers().size)

        // A second unlock must not plant another tree; single below checks that there is exactly
        // one.
        repeat(2) {
            application.sendBroadcast(Intent(Intent.ACTION_USER_UNLOCKED))
            ShadowLooper.idleMainLooper()
        }

        assertTrue(Timber.forest().single() is Timber.DebugTree)
        // The receiver is gone after the unlock.
        assertTrue(unlockReceivers().isEmpty())
    }
}
