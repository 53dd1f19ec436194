package com.bravivo.simmotorista

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The app's start on this machine (README: mvn -q test -Dtest=AppStart): the local backend, MainActivity
 * under Robolectric, a few seconds of the app, a screenshot in target/ and the route it is on.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // pastSplash is false so the screenshot shows whatever screen the app reached, splash
        // included.
        AppHarness(pastSplash = false).use { app ->
            app.pump((System.getProperty("app.seconds") ?: "5").toLong() * 1000)
            app.screenshot(File("target/app-start.png"))
            println("route: ${app.route}")
            println("screen: ${app.texts()}")
        }
    }
}
