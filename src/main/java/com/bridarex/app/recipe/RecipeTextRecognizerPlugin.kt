/*
 * Exposes a Capacitor method that decodes an image sent as base64, runs ML Kit Latin text
 * recognition on it and resolves the call with the trimmed text. Input checks and decoding run
 * synchronously, then recognition finishes asynchronously: success resolves, failure rejects, and
 * the completion listener frees the recognizer and bitmap.
 */
package com.bridarex.app.recipe

import android.graphics.BitmapFactory
import android.util.Base64
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

@CapacitorPlugin(name = "RecipeTextRecognizer")
class RecipeTextRecognizerPlugin : Plugin() {
    @PluginMethod
    fun recognizeText(call: PluginCall) {
        val imageData = call.getString("imageData")
        if (imageData.isNullOrBlank()) {
            call.reject("Missing 'imageData'")
            return
        }

        try {
            // Accept both raw base64 and data URLs ("data:image/...;base64,...")
            val base64 = imageData.substringAfter(",", imageData)
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            // decodeByteArray yields null for bytes that are not a decodable image, so that case
            // is rejected as invalid_image instead of throwing.
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                ?: run {
                    call.reject("invalid_image")
                    return
                }

            val recognizer = TextRecognition.getClient(
                TextRecognizerOptions.DEFAULT_OPTIONS
            )
            val image = InputImage.fromBitmap(bitmap, 0)

            recognizer.process(image)
                .addOnSuccessListener { result ->
                    val payload = JSObject()
                    payload.put("text", result.text.trim())
                    call.resolve(payload)
                }
                .addOnFailureListener { error ->
                    call.reject("native_ocr_failed", error)
                }
                .addOnCompleteListener {
                    // This listener runs after either success or failure, so the recognizer and
                    // bitmap are released once per call in both cases.
                    recognizer.close()
                    bitmap.recycle()
                }
        } catch (error: Exception) {
            // Covers errors thrown before the task starts, such as Base64.decode failing on
            // malformed input.
            call.reject("native_ocr_failed", error)
        }
    }
}
