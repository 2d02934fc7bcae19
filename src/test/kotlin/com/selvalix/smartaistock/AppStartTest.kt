package com.selvalix.smartaistock

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 1, and the README's start command: shows the screen as a PNG under target/ and prints its texts. */
class AppStartTest : AppTest() {
    @Test
    fun signedOutStartShowsLogin() {
        waitText("이메일로 회원가입")
        val texts = screenTexts()
        println("screen texts: $texts")
        assert("로그인" in texts && "이메일" in texts)
        rule.waitForIdle()
        val window = rule.activity.window
        val shot = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        var result = -1
        rule.runOnUiThread { PixelCopy.request(window, shot, { result = it }, Handler(Looper.getMainLooper())) }
        rule.waitUntil(5_000) { result != -1 }
        assertEquals(PixelCopy.SUCCESS, result)
        val out = File(System.getProperty("app.outDir") ?: "target", "app-start.png")
        out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }
}
