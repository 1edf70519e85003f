/*
 * Hosts a single WebView that shows one of two web addresses and connects it to device features.
 * On creation the WebView is configured. A background HEAD request then picks the primary address
 * if it answers and the fallback otherwise, and the chosen address is loaded with the device's
 * Android ID added as an android_id query parameter. Page requests for geolocation and camera are
 * answered through runtime-permission launchers, whose pending callbacks wait in activity fields
 * until the user responds. The inner bridge object lets page scripts read the ID and ask for one
 * location fix, which is sent back by evaluating script in the WebView.
 */
package com.example.streetsentinel

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every page load goes through appendAndroidId, so androidId must be set in onCreate before
 * setupWebView or the reachability check can trigger a load.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate from the layout; every other member that touches it assumes onCreate
     * has run.
     */
    lateinit var webView: WebView
    /**
     * Read by appendAndroidId, by the bridge's getAndroidId and by every script built in
     * sendLocationToWebView.
     */
    private lateinit var androidId: String
    /**
     * Holds the address chosen by the reachability check, without the android_id parameter. It
     * stays empty until that check finishes, and later navigations do not change it.
     */
    var currentUrl: String = ""
    /**
     * Kept so onDestroy can cancel a check that is still running.
     */
    private var reachabilityCheck: Job? = null

    // The launching Intent's extras "primary_url" and "fallback_url" take the place of these defaults
    private val primaryUrl by lazy { intent.getStringExtra("primary_url") ?: "https://primary.example" }
    private val fallbackUrl by lazy { intent.getStringExtra("fallback_url") ?: "https://fallback.example" }

    /**
     * These two hold one geolocation prompt at a time. A second prompt that arrives before the
     * user answers overwrites them, and the earlier callback is never invoked.
     */
    private var pendingGeolocationOrigin: String? = null
    private var pendingGeolocationCallback: GeolocationPermissions.Callback? = null
    /**
     * Follows the same single-slot rule, for a camera request waiting on the CAMERA permission.
     */
    private var pendingCameraPermissionRequest: PermissionRequest? = null

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. The result goes to whichever geolocation callback is pending, with retain
     * false so the WebView does not remember the answer. Both pending fields are then cleared so a
     * later result cannot reuse them.
     */
    private val requestLocationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            Log.d("MainActivity", "Location permission granted by user")
            pendingGeolocationCallback?.invoke(pendingGeolocationOrigin, true, false)
        } else {
            Log.d("MainActivity", "Location permission denied by user")
            pendingGeolocationCallback?.invoke(pendingGeolocationOrigin, false, false)
        }
        pendingGeolocationOrigin = null
        pendingGeolocationCallback = null
    }

    /**
     * Completes a camera request parked by onPermissionRequest. On grant only video capture is
     * granted, even if the page also asked for other resources.
     */
    private val requestCameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            Log.d("MainActivity", "Camera permission granted by user")
            pendingCameraPermissionRequest?.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        } else {
            Log.d("MainActivity", "Camera permission denied by user")
            pendingCameraPermissionRequest?.deny()
        }
        pendingCameraPermissionRequest = null
    }

    /**
     * Setup runs in a fixed order: the view and ID first, then the WebView configuration, then the
     * asynchronous load. This puts the clients and bridge in place before any page arrives.
     */
    @SuppressLint("HardwareIds", "SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main) // Make sure your layout file is named activity_main.xml

        webView = findViewById(R.id.webview) // Ensure this ID matches your WebView in the layout

        // Settings.Secure.getString may return null, so a fixed placeholder keeps androidId
        // non-null.
        androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            ?: "unknown_device_id"

        setupWebView()
        checkReachabilityAndLoadUrl()

        // The callback is registered as enabled and only logs, so Back never navigates the WebView
        // history or closes the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                Log.d("MainActivity", "Back button pressed, but disabled.")
            }
        })
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun setupWebView() {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Appends a marker to the stock user agent so pages can tell they are running inside this
        // app.
        webView.settings.userAgentString = webView.settings.userAgentString + " StreetSentinelApp/1.0"

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                url?.let {
                    Log.d("MainActivity", "WebViewClient attempting to load URL: $it")
                    // Only the primary's and fallback's hosts get the bridge and the Android ID; others open in the browser
                    if (Uri.parse(it).host in listOf(Uri.parse(primaryUrl).host, Uri.parse(fallbackUrl).host)) {
                        view?.loadUrl(appendAndroidId(it))
                    } else {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
                    }
                }
                // Always true, so the WebView never follows a link by itself. Matching hosts are
                // reloaded with the ID added, other hosts go to an external activity, and a null
                // URL is simply dropped.
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.d("MainActivity", "Page finished loading: $url")
                // Runs on every finished page, including reloads, because each new document needs
                // its elements hidden again.
                injectJavaScript(view)
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                Log.d("WebChromeClient", "Geolocation permission prompt for origin: $origin")

                // When ACCESS_FINE_LOCATION is already held, the origin is allowed at once.
                // Otherwise the origin and callback are parked and later answered by
                // requestLocationPermissionLauncher.
                if (ContextCompat.checkSelfPermission(
                        this@MainActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    Log.d("WebChromeClient", "ACCESS_FINE_LOCATION already granted. Allowing geolocation.")
                    callback?.invoke(origin, true, false)
                } else {
                    Log.d("WebChromeClient", "ACCESS_FINE_LOCATION NOT granted. Requesting from user.")
                    pendingGeolocationOrigin = origin
                    pendingGeolocationCallback = callback
                    requestLocationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                }
            }

            override fun onPermissionRequest(request: PermissionRequest?) {
                Log.d("WebChromeClient", "onPermissionRequest for resources: ${request?.resources?.joinToString()} from origin: ${request?.origin}")
                // A request takes one answer: the camera's when it is asked for, else the first resource's
                request?.resources?.sortedByDescending { it == PermissionRequest.RESOURCE_VIDEO_CAPTURE }?.take(1)?.forEach { resource ->
                    when (resource) {
                        // Example: resources [AUDIO, VIDEO] sort to [VIDEO, AUDIO], because true
                        // sorts after false and the order is then reversed, so only VIDEO is
                        // handled. [AUDIO] alone is denied, and an empty array leaves the request
                        // unanswered.
                        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> {
                            Log.d("WebChromeClient", "RESOURCE_VIDEO_CAPTURE (Camera) requested")
                            if (ContextCompat.checkSelfPermission(
                                    this@MainActivity,
                                    Manifest.permission.CAMERA
                                ) == PackageManager.PERMISSION_GRANTED
                            ) {
                                Log.d("WebChromeClient", "Camera permission (Manifest.permission.CAMERA) already granted by user.")
                                request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                            } else {
                                Log.d("WebChromeClient", "Camera permission (Manifest.permission.CAMERA) NOT granted. Requesting from user.")
                                // Granting is deferred to requestCameraPermissionLauncher, which
                                // reads this field when the user answers.
                                pendingCameraPermissionRequest = request
                                requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                            }
                        }
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE -> {
                            Log.d("WebChromeClient", "RESOURCE_AUDIO_CAPTURE (Microphone) requested")
                            Log.w("WebChromeClient", "Microphone permission not implemented, denying request.")
                            request.deny()
                        }
                        else -> {
                            Log.d("WebChromeClient", "Unhandled permission request resource: $resource")
                            // Any failure while denying is logged and swallowed so the exception
                            // does not escape the callback.
                            try {
                                request.deny()
                            } catch (e: Exception) {
                                Log.e("WebChromeClient", "Error denying unhandled permission: $resource", e)
                            }
                        }
                    }
                }
            }
        }
        // Exposes the bridge to page scripts as AndroidInterface. onDestroy removes the same name,
        // and the scripts built by sendLocationToWebView call functions on it.
        webView.addJavascriptInterface(WebAppInterface(this), "AndroidInterface")
    }

    /**
     * Runs the network check off the main thread and switches back to Main for the load, since
     * WebView calls must happen on the UI thread.
     */
    private fun checkReachabilityAndLoadUrl() {
        reachabilityCheck = CoroutineScope(Dispatchers.IO).launch {
            val isPrimaryReachable = isUrlReachable(primaryUrl)
            val urlToLoad = if (isPrimaryReachable) {
                primaryUrl
            } else {
                fallbackUrl
            }
            Log.d("MainActivity", "Selected URL after reachability check: $urlToLoad")
            // withContext checks for cancellation, so a job cancelled in onDestroy before this
            // point does not touch the destroyed WebView.
            withContext(Dispatchers.Main) {
                currentUrl = urlToLoad
                webView.loadUrl(appendAndroidId(currentUrl))
            }
        }
    }

    /**
     * Returns false without any request when no suitable network exists. Any exception, such as a
     * timeout or a malformed address, also becomes false, so the caller falls back.
     */
    private fun isUrlReachable(urlString: String): Boolean {
        if (!isNetworkAvailable()) {
            Log.w("MainActivity", "Network not available, cannot check URL reachability.")
            return false
        }
        return try {
            val url = URL(urlString)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "HEAD" // More efficient than GET, doesn't download content
            connection.connectTimeout = 5000  // 5 seconds
            connection.readTimeout = 5000     // 5 seconds
            val responseCode = connection.responseCode
            connection.disconnect()
            Log.i("MainActivity", "URL: $urlString, Response Code: $responseCode")
            // Example: 200 or 301 counts as reachable, while 204, 404 or 503 does not, so the
            // fallback is loaded.
            responseCode == HttpURLConnection.HTTP_OK || responseCode in 300..399 // Accessible or redirect
        } catch (e: Exception) {
            Log.e("MainActivity", "Error checking reachability for $urlString: ${e.message}", e)
            false
        }
    }

    /**
     * Only Wi-Fi, cellular or Ethernet transports count. A null manager, no active network,
     * missing capabilities or any other transport gives false.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (connectivityManager == null) {
            Log.e("MainActivity", "Could not get ConnectivityManager")
            return false
        }
        // For API level 23+ (Marshmallow)
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    private fun appendAndroidId(url: String): String {
        // The fragment is split off first so a '?' or '&' inside it is not read as part of the
        // query.
        val address = url.substringBefore("#")
        val baseUrl = address.split("?")[0]
        val queryParams = address.split("?", limit = 2).getOrNull(1)?.split("&")?.toMutableList() ?: mutableListOf()
        // Drops any earlier ID, for example one added on a previous pass through
        // shouldOverrideUrlLoading, so repeated navigation does not stack parameters.
        queryParams.removeAll { it.startsWith("android_id=") }
        queryParams.add("android_id=$androidId")
        // removePrefix leaves just the fragment with its '#', or an empty string when there was
        // none.
        return "$baseUrl?${queryParams.joinToString("&")}${url.removePrefix(address)}"
    }

    /**
     * Uses the activity's WebView when the callback passes null. The script hides the elements of
     * class onlyWeb that exist when the page finishes; elements added later stay visible.
     */
    private fun injectJavaScript(view: WebView?) {
        val webViewInstance = view ?: webView
        val javascriptCode = """
        (function() {
            var elements = document.getElementsByClassName('onlyWeb');
            for (var i = 0; i < elements.length; i++) {
                elements[i].style.display = 'none';
            }
            console.log(elements.length + ' elements with class "onlyWeb" hidden.');
        })();
        """.trimIndent()
        webViewInstance.evaluateJavascript(javascriptCode, null)
        Log.d("MainActivity", "JavaScript for UI modifications injected.")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView's history with the activity state so a recreated activity can restore
        // it.
        webView.saveState(outState)
        Log.d("MainActivity", "WebView state saved.")
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        webView.restoreState(savedInstanceState)
        Log.d("MainActivity", "WebView state restored.")
    }

    inner class WebAppInterface(private val context: Context) {
        /**
         * Null when the context is not an AppCompatActivity, in which case requestLocation skips
         * the permission prompt.
         */
        private val activityContext: AppCompatActivity? = context as? AppCompatActivity
        private val locationManager: LocationManager? =
            context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

        /**
         * Used only below API 30 for a one-shot update. After the first fix it unregisters itself,
         * and a disabled provider is reported to the page as an error.
         */
        private val locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                Log.d("WebAppInterface", "onLocationChanged (legacy): ${location.latitude}, ${location.longitude}")
                handleLocationUpdate(location)
                try {
                    locationManager?.removeUpdates(this)
                } catch (e: SecurityException) {
                    Log.e("WebAppInterface", "Error removing location listener updates", e)
                }
            }
            @Deprecated("Deprecated in Java", ReplaceWith("Unit"))
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) { /* Deprecated */ }
            override fun onProviderEnabled(provider: String) { Log.i("WebAppInterface", "Location provider enabled: $provider") }
            override fun onProviderDisabled(provider: String) {
                Log.w("WebAppInterface", "Location provider disabled: $provider")
                sendLocationToWebView(null, "Location provider ($provider) disabled.")
            }
        }

        /**
         * Returns the same ID that is added to loaded addresses.
         */
        @JavascriptInterface
        fun getAndroidId(): String { return androidId }

        /**
         * Bridge calls arrive off the main thread, and the answer always comes back asynchronously
         * through sendLocationToWebView, never as a return value. Only the GPS provider is asked,
         * once: API 30 and up use getCurrentLocation, and older versions use requestSingleUpdate
         * with the listener above.
         */
        @JavascriptInterface
        fun requestLocation() {
            if (locationManager == null) {
                Log.e("WebAppInterface", "LocationManager not available.")
                sendLocationToWebView(null, "Location service not available on device.")
                return
            }
            Log.d("WebAppInterface", "Website requested location via AndroidInterface.")
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                try {
                    Log.d("WebAppInterface", "Location permission granted. Attempting to get location.")
                    @Suppress("MissingPermission")
                    val providerName = LocationManager.GPS_PROVIDER

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // API Level 30
                        // getCurrentLocation may deliver null, which handleLocationUpdate turns
                        // into an error message for the page.
                        locationManager.getCurrentLocation(providerName, null, context.mainExecutor) { location ->
                            handleLocationUpdate(location)
                        }
                    } else {
                        @Suppress("DEPRECATION")
                        locationManager.requestSingleUpdate(providerName, locationListener, context.mainLooper)
                    }
                } catch (e: SecurityException) {
                    Log.e("WebAppInterface", "SecurityException getting location: ${e.message}", e)
                    sendLocationToWebView(null, "Location permission error.")
                } catch (e: Exception) {
                    Log.e("WebAppInterface", "Error requesting location: ${e.message}", e)
                    sendLocationToWebView(null, "Error obtaining location.")
                }
            } else {
                Log.w("WebAppInterface", "Location permission not granted when JS requested location.")
                if (activityContext != null) {
                    // The permission result goes to requestLocationPermissionLauncher, which only
                    // answers a pending geolocation prompt. The page therefore has to call
                    // requestLocation again after the user grants.
                    requestLocationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                }
                // Sent right away, even while the prompt is still showing.
                sendLocationToWebView(null, "Permission not granted. Please grant permission via app prompt.")
            }
        }

        /**
         * Single exit for both provider paths: a fix goes to the page as coordinates, and null
         * goes as an error string.
         */
        private fun handleLocationUpdate(location: Location?) {
            if (location != null) {
                Log.i("WebAppInterface", "Location received: Lat ${location.latitude}, Lon ${location.longitude}, Acc ${location.accuracy}")
                sendLocationToWebView(location, null)
            } else {
                Log.w("WebAppInterface", "Failed to get location (location object is null).")
                sendLocationToWebView(null, "Could not retrieve location at this time.")
            }
        }

        /**
         * Builds a guarded call into the page's AndroidInterface object: receiveLocation(lat, lon,
         * id) for a fix, or receiveLocationError(message, id) otherwise. When the page has not
         * defined the function, the script logs to the console instead.
         */
        private fun sendLocationToWebView(location: Location?, error: String?) {
            val javascriptCommand: String
            if (location != null) {
                javascriptCommand = "javascript:" +
                        "if(typeof AndroidInterface !== 'undefined' && typeof AndroidInterface.receiveLocation === 'function') { " +
                        "AndroidInterface.receiveLocation(" +
                        "${location.latitude}, " +
                        "${location.longitude}, " +
                        "'$androidId'" +
                        "); } else { console.error('AndroidInterface.receiveLocation function not found on webpage.'); }"
            } else {
                // Single quotes are escaped because the message sits inside a single-quoted script
                // string; a null error becomes "Unknown error".
                val errorMessage = error?.replace("'", "\\'") ?: "Unknown error"
                javascriptCommand = "javascript:" +
                        "if(typeof AndroidInterface !== 'undefined' && typeof AndroidInterface.receiveLocationError === 'function') { " +
                        "AndroidInterface.receiveLocationError('$errorMessage', '$androidId'); } else { " +
                        "console.error('AndroidInterface.receiveLocationError function not found on webpage.'); }"
            }
            Log.d("WebAppInterface", "Executing JS to send location/error: $javascriptCommand")
            // Posted to the WebView's thread because this method can be reached from the bridge
            // thread or from location callbacks.
            webView.post { webView.evaluateJavascript(javascriptCommand, null) }
        }

        /**
         * Only logs the message together with the ID; nothing is shown on screen.
         */
        @JavascriptInterface
        fun showToast(message: String) {
            Log.i("WebAppInterface", "Message from web: \"$message\", Android ID: $androidId")
        }
    }

    /**
     * The check is cancelled and the bridge removed before the WebView is destroyed, and all of
     * this happens before super.onDestroy.
     */
    override fun onDestroy() {
        Log.d("MainActivity", "onDestroy called.")
        reachabilityCheck?.cancel()
        webView.removeJavascriptInterface("AndroidInterface")
        webView.destroy()
        super.onDestroy()
    }
}
