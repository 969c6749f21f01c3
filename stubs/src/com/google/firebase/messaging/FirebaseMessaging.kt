/*
 * Stand-in for Firebase Cloud Messaging, whose client and push service can't be had here (see README.md):
 * a registration token minted once per install (this process) and the base class of the messaging service.
 * Only the members the app calls are here.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String> get() = Tasks.forResult(installToken)

    companion object {
        private val installToken = "fcm-" + UUID.randomUUID()
        private val singleton by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = singleton
    }
}

/** The push service delivers messages to onMessageReceived and new tokens to onNewToken. */
abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

/** A data message as the push service hands it over: its data payload and its sender. */
class RemoteMessage(val data: Map<String, String>, val from: String? = null)
