/*
 * Checks the notifications posted by CallNotifier and NotificationHelper by reading them back from
 * the shadow NotificationManager. For a call, each action button must open MainActivity with the
 * caller, the call type and its own call_action, while the body carries no action, and cancelling
 * must remove the notification. A chat notification must open MainActivity with its chat token.
 */
package ru.syvano.app.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val nm = ctx.getSystemService(NotificationManager::class.java)

    /**
     * The shadow keeps the Intent a PendingIntent was made from, so its target and extras can be
     * compared.
     */
    private fun PendingIntent.intent(): Intent = shadowOf(this).savedIntent

    @Test
    fun incomingCallOffersAcceptAndRejectToMainActivity() {
        CallNotifier.showCallNotification(ctx, "peer-1", "video", "Анна")
        val n = shadowOf(nm).allNotifications.single()
        val byTitle = n.actions.associate { it.title.toString() to it.actionIntent.intent() }
        for ((title, action) in listOf("Принять" to "accept", "Отклонить" to "reject")) {
            val intent = byTitle.getValue(title)
            assertEquals("ru.syvano.app.MainActivity", intent.component?.className)
            assertEquals("peer-1", intent.getStringExtra("call_from"))
            assertEquals("video", intent.getStringExtra("call_type"))
            assertEquals(action, intent.getStringExtra("call_action"))
        }
        // The body's intent has no call_action extra, so tapping it neither accepts nor rejects
        // the call.
        assertEquals(null, n.contentIntent.intent().getStringExtra("call_action"))
        CallNotifier.cancelCallNotification(ctx, "peer-1")
        assertEquals(0, shadowOf(nm).allNotifications.size)
    }

    @Test
    fun chatNotificationOpensItsChat() {
        NotificationHelper.showNotification(ctx, "Анна", "Привет", "chat-7")
        val intent = shadowOf(nm).allNotifications.single().contentIntent.intent()
        assertEquals("ru.syvano.app.MainActivity", intent.component?.className)
        assertEquals("chat-7", intent.getStringExtra("chat_token"))
    }
}
