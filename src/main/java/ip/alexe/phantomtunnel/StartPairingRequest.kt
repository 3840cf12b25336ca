/*
 * Builds a pairing enrollment body from the device key, a timestamp and device details, then posts
 * it and returns the parsed JSON reply.
 */
package ip.alexe.phantomtunnel

import android.os.Build
import ip.alexe.phantomtunnel.mobile.Mobile
import org.json.JSONObject

/** POST the device's signed pairing proof to start pairing. */
internal suspend fun startPairingRequest(
    base: String,
    skipVerify: Boolean,
    activity: LoginActivity,
): JSONObject {
    val kp = DeviceIdentity.keyHex(activity)
    // Epoch seconds; sent as ts and also signed, so both carry the same value.
    val ts = System.currentTimeMillis() / 1000
    val enrollBody =
        JSONObject()
            .put("devicePub", Mobile.devicePublicKey(kp))
            .put("ts", ts)
            .put("deviceSig", Mobile.signPairProof(kp, ts))
            .put("deviceName", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            .put("platform", "android")
            .put("appVersion", "1.0.838")
    return Http.postJson(
        "$base/auth/v2/pair/start",
        enrollBody,
        mapOf("Accept" to "application/json"),
        skipVerify,
    )
}
