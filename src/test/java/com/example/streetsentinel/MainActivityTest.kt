/*
 * Robolectric tests for MainActivity, run against a local HTTP server on a free loopback port that
 * serves both the primary URL and its "fallback" path. Each test launches the activity with both
 * URLs in the intent and waits for the reachability check to load one of them. It then drives the
 * WebView's client, chrome client and "AndroidInterface" bridge through shadows, checking loaded
 * URLs, evaluated scripts, permission requests and logs. The server is started before each test
 * and stopped after it. Tests set `status` before launch to change what the server answers, and
 * the handler counts requests.
 */
package com.example.streetsentinel

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system pick a free port. The server is created at construction, so its port
     * is already known when the URL fields below are built.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Counts every exchange the handler sees, so tests can assert that the check made exactly one
     * request or none.
     */
    private val requests = AtomicInteger()
    /**
     * Read by the handler on each request, so a test must set it before calling launch for the
     * reachability check to see it.
     */
    private var status = 200
    /**
     * Keeps the trailing slash, so the fallback becomes "<primary>fallback" and the expected URLs
     * append "?android_id=..." directly.
     */
    private val primary = "http://127.0.0.1:${server.address.port}/"
    private val fallback = "${primary}fallback"

    @Before
    fun startServer() {
        // Fixes ANDROID_ID so that every expected URL and script ends with "device-1".
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        // A context at "/" matches every path, so requests to the fallback path reach this handler
        // too.
        server.createContext("/") { exchange ->
            requests.incrementAndGet()
            // A length of -1 sends no body, so only the status code tells success from failure.
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * setup() moves the activity through create, start and resume, which begins the reachability
     * check.
     */
    private fun launch(): ActivityController<MainActivity> {
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("primary_url", primary).putExtra("fallback_url", fallback)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Waits for the reachability check to load a URL into the activity's WebView. */
    private fun loadedUrl(activity: MainActivity): String {
        // The check answers off the main thread, so each round idles the main looper to run posted
        // work, then sleeps 10 ms. That gives up to about 10 seconds before failing.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity.webView).lastLoadedUrl?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no URL loaded")
    }

    private fun launched(): MainActivity = launch().get().also { loadedUrl(it) }

    private fun bridge(activity: MainActivity) =
        shadowOf(activity.webView).getJavascriptInterface("AndroidInterface") as MainActivity.WebAppInterface

    /**
     * Idles first so that scripts posted to the main looper have been evaluated before the last
     * one is read.
     */
    private fun lastScript(activity: MainActivity): String {
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(activity.webView).lastEvaluatedJavascript
    }

    private fun grant(permission: String) = shadowOf(context).grantPermissions(permission)

    /** Answers the permission request the activity made last, as the user would. */
    private fun answer(activity: MainActivity, permission: String, granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        // Also checks that the activity asked for exactly this one permission and no other.
        assertEquals(listOf(permission), request.requestedPermissions.toList())
        // Feeds the user's answer back through the normal result callback, using the request code
        // the activity chose.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
    }

    @Test
    fun launchShowsTheWebViewWithTheBridgeAndFallsBackWhenThePrimaryDoesNotAnswer() {
        // With the server stopped, the connection fails and the check must choose the fallback.
        server.stop(0)
        val activity = launch().get()
        assertSame(activity.findViewById<WebView>(R.id.webview), shadowOf(activity).contentView)
        assertNotNull(shadowOf(activity.webView).getJavascriptInterface("AndroidInterface"))
        assertEquals("$fallback?android_id=device-1", loadedUrl(activity))
    }

    @Test
    fun launchLoadsThePrimaryWhenItAnswers200() {
        assertEquals("$primary?android_id=device-1", loadedUrl(launch().get()))
        // One hit shows that the check made a single request and did not retry.
        assertEquals(1, requests.get())
    }

    @Test
    fun launchFallsBackWhenThePrimaryAnswersAnError() {
        status = 404
        assertEquals("$fallback?android_id=device-1", loadedUrl(launch().get()))
    }

    @Test
    fun launchFallsBackWithoutARequestWhenThereIsNoNetwork() {
        // With no active default network, the check must skip the request entirely, so the counter
        // stays at 0.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        assertEquals("$fallback?android_id=device-1", loadedUrl(launch().get()))
        assertEquals(0, requests.get())
    }

    @Test
    fun followedLinkIsLoadedWithTheAndroidIdReplacedOrOpensInTheBrowserOnAnotherHost() {
        val activity = launched()
        val client = shadowOf(activity.webView).webViewClient
        // The String overload is deprecated but is the one this client is called through here.
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "${primary}a?x=1&android_id=old&y=2"))
        // The old android_id is removed, the other parameters keep their order, and the current id
        // is appended last.
        assertEquals("${primary}a?x=1&y=2&android_id=device-1", shadowOf(activity.webView).lastLoadedUrl)
        client.shouldOverrideUrlLoading(activity.webView, "${primary}b")
        assertEquals("${primary}b?android_id=device-1", shadowOf(activity.webView).lastLoadedUrl)
        // A different host still returns true but loads nothing in the WebView; instead it starts
        // an ACTION_VIEW intent for the link.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://site.example/c"))
        assertEquals("${primary}b?android_id=device-1", shadowOf(activity.webView).lastLoadedUrl)
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://site.example/c", browser.action to browser.dataString)
    }

    @Test
    fun finishedPageHidesTheOnlyWebElements() {
        val activity = launched()
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, primary)
        val script = lastScript(activity)
        // Checks only that the script contains these fragments, not its full text.
        assertTrue(script.contains("getElementsByClassName('onlyWeb')") && script.contains("style.display = 'none'"))
    }

    private fun geolocationPrompt(activity: MainActivity): MutableList<Boolean> {
        val answers = mutableListOf<Boolean>()
        // The callback checks that the origin is passed through unchanged and records each allow
        // value, so the list shows how often and how the prompt was answered.
        shadowOf(activity.webView).webChromeClient.onGeolocationPermissionsShowPrompt("https://site.example",
            GeolocationPermissions.Callback { origin, allow, _ -> assertEquals("https://site.example", origin); answers += allow })
        return answers
    }

    @Test
    fun geolocationPromptAllowsWithThePermissionAndAsksTheUserWithoutIt() {
        // Without the permission, the prompt stays unanswered until the user answers. A fresh
        // activity is launched for each case so that each one starts with no earlier request.
        for (granted in listOf(true, false)) {
            val activity = launched()
            val answers = geolocationPrompt(activity)
            assertEquals(listOf<Boolean>(), answers)
            answer(activity, Manifest.permission.ACCESS_FINE_LOCATION, granted)
            assertEquals(listOf(granted), answers)
        }
        // Once the permission is granted, the prompt is allowed at once and no permission request
        // is made.
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = launched()
        assertEquals(listOf(true), geolocationPrompt(activity))
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    /**
     * Records the single answer as the granted resources joined by commas, or as "denied".
     */
    private class Request(private vararg val wanted: String) : PermissionRequest() {
        var result: String? = null
        override fun getOrigin(): Uri = Uri.parse("https://site.example")
        override fun getResources() = arrayOf(*wanted)
        // As WebView's own, a request takes one answer
        override fun grant(resources: Array<String>) { check(result == null); result = resources.joinToString() }
        override fun deny() { check(result == null); result = "denied" }
    }

    private fun mediaRequest(activity: MainActivity, vararg resources: String) =
        Request(*resources).also { shadowOf(activity.webView).webChromeClient.onPermissionRequest(it) }

    @Test
    fun mediaRequestGrantsTheCameraByItsPermissionAndDeniesTheRest() {
        for (granted in listOf(true, false)) {
            val activity = launched()
            // Only video capture is tied to the camera permission; it stays pending until that
            // permission is answered.
            val request = mediaRequest(activity, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            assertNull(request.result)
            answer(activity, Manifest.permission.CAMERA, granted)
            assertEquals(if (granted) PermissionRequest.RESOURCE_VIDEO_CAPTURE else "denied", request.result)
        }
        grant(Manifest.permission.CAMERA)
        val activity = launched()
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, mediaRequest(activity, PermissionRequest.RESOURCE_VIDEO_CAPTURE).result)
        // Audio and MIDI are denied even while the camera permission is held.
        assertEquals("denied", mediaRequest(activity, PermissionRequest.RESOURCE_AUDIO_CAPTURE).result)
        assertEquals("denied", mediaRequest(activity, PermissionRequest.RESOURCE_MIDI_SYSEX).result)
        // A mixed request is granted only its video resource, not denied as a whole.
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE,
            mediaRequest(activity, PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE).result)
    }

    @Test
    fun bridgeGivesTheAndroidId() {
        assertEquals("device-1", bridge(launched()).getAndroidId())
        // With no id stored, the bridge returns its default string.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, null)
        assertEquals("unknown_device_id", bridge(launched()).getAndroidId())
    }

    @Test
    fun bridgeRequestLocationSendsTheFixOrTheError() {
        var activity = launched()
        // Without the permission, the call both asks for it and sends an error script to the page.
        bridge(activity).requestLocation()
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        assertTrue(lastScript(activity).contains("receiveLocationError('Permission not granted. Please grant permission via app prompt.', 'device-1')"))

        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        activity = launched()
        val locationManager = shadowOf(activity.getSystemService(LocationManager::class.java))
        // The provider is on but has no fix, so waiting 30 seconds on the main looper lets the
        // request end with the retrieval error.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        bridge(activity).requestLocation()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertTrue(lastScript(activity).contains("receiveLocationError('Could not retrieve location at this time.', 'device-1')"))

        // Stamps the simulated fix with the current elapsed-realtime clock before the next request
        // reads it.
        locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 1.5
            longitude = 2.5
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        bridge(activity).requestLocation()
        assertTrue(lastScript(activity).contains("AndroidInterface.receiveLocation(1.5, 2.5, 'device-1')"))
    }

    @Test
    fun bridgeShowToastLogsTheMessageWithTheAndroidId() {
        bridge(launched()).showToast("hello")
        // The message is checked in the log under this tag, quoted and followed by the id.
        assertTrue(ShadowLog.getLogsForTag("WebAppInterface").any { it.msg == "Message from web: \"hello\", Android ID: device-1" })
    }

    @Test
    fun backButtonLeavesTheActivityOpen() {
        val activity = launched()
        // Sends back through the dispatcher so that any registered callback handles it instead of
        // finishing the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun recreateRestoresTheWebViewState() {
        val controller = launch()
        val url = loadedUrl(controller.get())
        // Gives the back-forward list an entry so that the saved state has a current item to
        // restore.
        shadowOf(controller.get().webView).pushEntryToHistory(url)
        // recreate() goes through saving and restoring the instance state on a new activity
        // instance.
        controller.recreate()
        assertEquals(url, controller.get().webView.copyBackForwardList().currentItem?.url)
    }

    @Test
    fun destroyRemovesTheBridgeAndDestroysTheWebView() {
        val controller = launch()
        // The shadow is taken before destroy so the same WebView can still be inspected afterward.
        val webView = shadowOf(controller.get().webView)
        controller.pause().stop().destroy()
        assertNull(webView.getJavascriptInterface("AndroidInterface"))
        assertTrue(webView.wasDestroyCalled())
    }
}
