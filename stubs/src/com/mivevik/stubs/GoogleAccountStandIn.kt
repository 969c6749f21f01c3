/*
 * Stand-in for Google account sign-in on the device (the system's account picker and Google's ID token service),
 * which can't run here (see README.md): it holds the device's Google account and hands the app an ID token for
 * the Web Client ID it asks for; the Firebase Auth stand-in signs that account in.
 */
package com.mivevik.stubs

import java.util.Base64
import java.util.UUID
import org.json.JSONObject

object GoogleAccountStandIn {
    /** The Google account signed in on this device. */
    @Volatile
    var accountEmail = "google.user@example.com"

    /** An unsigned JWT-shaped ID token whose audience is the Web Client ID. */
    fun requestIdToken(webClientId: String): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = JSONObject().put("alg", "none").toString()
        val payload = JSONObject().put("aud", webClientId).put("email", accountEmail).put("jti", UUID.randomUUID().toString()).toString()
        return encoder.encodeToString(header.toByteArray()) + "." + encoder.encodeToString(payload.toByteArray()) + "."
    }
}
