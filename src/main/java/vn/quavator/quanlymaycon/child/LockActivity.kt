/*
 * Runs a full-screen lock screen that stays up while LockEngine.shouldBeLocked is true. It shows
 * the lock message and end time, up to three unread messages, an unlock-request button,
 * call-the-parent controls, a network status line and a Wi-Fi picker. onCreate builds the views
 * once, and refreshLockUi then redraws them from LockEngine state, calling updateCallUi and
 * updateNetworkLabel. onResume registers a network watcher, pins the screen with startLockTask
 * when the app is device owner, and refreshes; onPause and onDestroy undo these steps.
 * connectToWifi, renderWifiList and tasks posted to mainHandler share the Wi-Fi connect and scan
 * state held in fields.
 */
package vn.quavator.quanlymaycon.child

import app.component.isActiveAt
import app.component.parseMinutes

import app.tv.TvFocusTask

import app.monitor.LockEngine
import app.monitor.ViewFactory
import app.monitor.WifiEntry
import app.monitor.SortComparator
import app.monitor.MultiClickListener
import app.monitor.MessageClickListener
import app.monitor.LockButtonListener
import app.monitor.CallControlListener
import app.monitor.UnlockResultListener
import app.monitor.LockActionRunnable
import app.monitor.LockUiUpdater
import app.monitor.LazySavedStateViewModel
import app.monitor.NetworkWatcher

import app.callui.CallUiListener
import app.diag.DeviceDiagnostics
import app.receiver.AppReceiver

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

import android.Manifest
import android.app.AlertDialog
import android.app.UiModeManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.lang.ref.WeakReference
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import vn.quavator.quanlymaycon.R

class LockActivity : AppCompatActivity() {
    /**
     * True only after startLockTask succeeded in onResume. onResume checks it so it does not pin
     * twice, and onDestroy checks it so stopLockTask runs only when the screen was pinned.
     */
    var lockTaskActive: Boolean = false
    /**
     * Assigned in onCreate. refreshLockUi checks isInitialized on this view and returns early
     * before onCreate has built it, so an early refresh call does nothing.
     */
    lateinit var subView: TextView
    var statusView: TextView? = null
    /**
     * Set only when registerDefaultNetworkCallback succeeded in onResume, and cleared in onPause
     * before unregistering. A null value means no callback is registered, so the next onResume
     * registers one.
     */
    var networkCallback: NetworkWatcher? = null
    /**
     * Dismissed in onDestroy, if set, so a dialog opened from this screen does not outlive it.
     */
    @JvmField var dialog: AlertDialog? = null
    /**
     * The Wi-Fi form fields are nullable. When ssidInput is null, connectToWifi treats the SSID as
     * empty and stops with the empty-SSID message; a null messageView just skips the status text.
     */
    @JvmField var ssidInput: EditText? = null
    @JvmField var passwordInput: EditText? = null
    @JvmField var messageView: TextView? = null
    /**
     * When null, renderWifiList returns at once without querying Wi-Fi or permissions.
     */
    @JvmField var wifiListContainer: LinearLayout? = null
    @JvmField var wifiReceiver: AppReceiver? = null
    /**
     * Guards connectToWifi against re-entry. A failed start clears it, but the successful path
     * leaves it set.
     */
    @JvmField var connecting: Boolean = false
    /**
     * pendingSsid, wifiTransportActive and connectDeadlineMs are written together, and only after
     * a connect attempt has started. They hold the requested SSID, whether Wi-Fi was already the
     * transport at that moment, and a deadline 25000 ms after the start.
     */
    @JvmField var pendingSsid: String? = null
    @JvmField var wifiTransportActive: Boolean = false
    @JvmField var connectDeadlineMs: Long = 0
    /**
     * Set when renderWifiList starts a scan, and cleared at once if startScan returned false.
     * While it is true, an empty list shows the scanning text instead of the none-found text.
     */
    @JvmField var scanPending: Boolean = false
    /**
     * Wall-clock time of the last scan attempt. It starts at 0, so the first triggered scan always
     * passes the 30-second throttle.
     */
    @JvmField var lastScanMs: Long = 0
    /**
     * Three states for the diagnostics line. Null means renderWifiList has not called startScan in
     * this instance; true or false is what the last call returned, and an exception counts as
     * false.
     */
    var scanStartResult: Boolean? = null
    /**
     * Reset to false whenever renderWifiList starts a scan; the diagnostics line reports whether
     * it is true.
     */
    @JvmField var scanDone: Boolean = false
    /**
     * refreshLockUi checks only subView, and updateCallUi checks only the two call boxes. Both
     * rely on onCreate assigning all of these lateinit views in one pass before any refresh.
     */
    lateinit var msgContainer: LinearLayout
    lateinit var reasonInput: EditText
    lateinit var reqBtn: Button
    lateinit var incomingBox: LinearLayout
    lateinit var incomingTitle: TextView
    lateinit var callBtn: Button
    lateinit var callNote: TextView
    lateinit var activeCallBox: LinearLayout
    lateinit var activeCallTitle: TextView
    lateinit var activeCallTimer: TextView
    lateinit var activeCallEndBtn: Button
    lateinit var activeCallSpeakerBtn: Button
    lateinit var noMicNote: TextView
    var footerView: TextView? = null

    /**
     * Both handlers run on the main looper. mainHandler carries scanTimeoutTask for Wi-Fi connects
     * and callHandler carries callTimerTask for calls, so each can be cancelled without touching
     * the other.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Posted by connectToWifi after a connect attempt starts. It is removed before that post and
     * removed again in onDestroy.
     */
    @JvmField val scanTimeoutTask = LockUiUpdater(this, 1)
    @JvmField val callHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Posted to callHandler only in the connected call state; every other state removes it.
     */
    val callTimerTask = LockUiUpdater(this, 0)
    /**
     * Added to LockEngine.cleanupActions in onCreate and removed from it in onDestroy.
     */
    val dataListener = LazySavedStateViewModel(this, 0)
    /**
     * Installed as CallManager's listener in onCreate and again on each onResume. onDestroy clears
     * it only if it is still the installed listener.
     */
    val callListener = CallUiListener(this, 5)
    /**
     * Created as a field initializer because registerForActivityResult must be called before the
     * activity reaches STARTED; a later call throws.
     */
    @JvmField val permissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission(), UnlockResultListener(this))

    companion object {
        // Weak, so the static field does not keep a destroyed activity in memory. It is set at the
        // end of onCreate and cleared in onDestroy only while it still points to that activity.
        @JvmField var instance: WeakReference<LockActivity>? = null

        /** Shows the lock screen; called on every locked refresh, and singleTask keeps it to one. */
        @JvmStatic
        fun launch(ctx: Context) {
            // FLAG_ACTIVITY_NEW_TASK allows ctx to be a service or application context, which
            // cannot start an activity without it.
            ctx.startActivity(Intent(ctx, LockActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        // Formats elapsed milliseconds as minutes:seconds, dropping partial seconds, and never
        // wraps minutes into hours. Example: 125000 ms gives 125 s and "02:05"; 3725000 ms gives
        // "62:05".
        @JvmStatic
        fun formatDuration(ms: Long): String {
            val totalSeconds = (ms / 1000).toInt()
            return String.format("%02d:%02d", totalSeconds / 60, totalSeconds % 60)
        }
    }

    /**
     * True only when the active default network reports Wi-Fi transport. A missing service, no
     * active network, no capabilities or any exception all give false.
     */
    fun isOnWifi(): Boolean {
        val connectivityManager = getSystemService("connectivity") as? ConnectivityManager ?: return false
        var onWifi = false
        try {
            val activeNetwork = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
            onWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        } catch (_: Exception) {}
        return onWifi
    }

    /**
     * Starts a connection to the SSID and password typed into the form and reports progress in
     * messageView. A blank SSID or Wi-Fi switched off stops early with a message. From API 29 it
     * adds a network suggestion; below that it adds and enables a WifiConfiguration. On success it
     * records the target and a deadline and posts scanTimeoutTask; on failure it clears connecting
     * so the user can retry.
     */
    fun connectToWifi() {
        if (connecting) return
        // The SSID is trimmed but the password is not, so spaces in a passphrase are kept. In both
        // branches an empty password means an open network.
        val ssid = ssidInput?.text?.toString()?.trim() ?: ""
        val password = passwordInput?.text?.toString() ?: ""
        if (ssid.isBlank()) {
            messageView?.setText(getString(R.string.wifi_ssid_empty))
            return
        }
        val wifiManager = applicationContext.getSystemService("wifi") as? WifiManager
        // A null WifiManager does not stop here. Each branch below then fails the attempt when it
        // cannot get the service.
        if (wifiManager != null && !wifiManager.isWifiEnabled) {
            messageView?.setText(getString(R.string.wifi_disabled))
            return
        }
        connecting = true
        messageView?.setText(getString(R.string.wifi_connecting_status))
        val sdk = Build.VERSION.SDK_INT
        // The labelled run block lets every failure path return false from the attempt without
        // leaving connectToWifi, so all failures share the message-and-reset step below.
        val started = run attempt@{
            // From API 29, regular apps can no longer add configured networks directly, so this
            // branch uses a network suggestion.
            if (sdk >= 29) {
                val suggestionManager = applicationContext.getSystemService("wifi") as? WifiManager
                    ?: return@attempt false
                // suggestedWifiSsids records each SSID this code has successfully suggested, so
                // only those SSIDs go through the removal step.
                val prefs = getSharedPreferences("qlmc_child", Context.MODE_PRIVATE)
                val savedSsids = prefs.getStringSet("suggestedWifiSsids", emptySet()) ?: emptySet()
                // Remove the existing suggestion for this SSID before adding it again
                if (savedSsids.contains(ssid)) {
                    val removeManager = applicationContext.getSystemService("wifi") as? WifiManager
                    if (removeManager != null) {
                        // From API 30 the app's current suggestions can be listed and matched by
                        // SSID with the quotes stripped. API 29 has no such list, so an equal
                        // suggestion is rebuilt from the same SSID and password and passed to the
                        // remove call.
                        val staleSuggestions: List<WifiNetworkSuggestion> = if (sdk >= 30) {
                            runCatching { removeManager.networkSuggestions }.getOrDefault(emptyList())
                                .filter { it.ssid?.trim()?.removeSurrounding("\"") == ssid }
                        } else {
                            val oldBuilder = WifiNetworkSuggestion.Builder().setSsid(ssid)
                            if (password.isNotEmpty()) {
                                oldBuilder.setWpa2Passphrase(password)
                            }
                            listOf(oldBuilder.build())
                        }
                        // Removal errors are ignored, and the SSID leaves the saved set either
                        // way. The add below puts the SSID back only if it succeeds.
                        if (staleSuggestions.isNotEmpty()) {
                            runCatching { removeManager.removeNetworkSuggestions(staleSuggestions) }
                        }
                        val currentSsids = prefs.getStringSet("suggestedWifiSsids", emptySet()) ?: emptySet()
                        prefs.edit().putStringSet("suggestedWifiSsids", currentSsids - ssid).apply()
                    }
                }
                // The new suggestion is WPA2 when a password was typed and open otherwise.
                val builder = WifiNetworkSuggestion.Builder().setSsid(ssid)
                if (password.isNotEmpty()) {
                    builder.setWpa2Passphrase(password)
                }
                try {
                    // Any status other than 0 (success) counts as a failed start, and the SSID is
                    // then not added to the saved set.
                    if (suggestionManager.addNetworkSuggestions(listOf(builder.build())) != 0) {
                        return@attempt false
                    }
                } catch (_: Exception) {
                    return@attempt false
                }
                val storedSsids = prefs.getStringSet("suggestedWifiSsids", emptySet()) ?: emptySet()
                prefs.edit().putStringSet("suggestedWifiSsids", storedSsids + ssid).apply()
                true
            } else {
                // Before API 29, Wi-Fi is switched on if needed, as a best effort. Then a
                // WifiConfiguration is added and the device is told to move to it.
                val legacyManager = applicationContext.getSystemService("wifi") as? WifiManager
                    ?: return@attempt false
                if (!legacyManager.isWifiEnabled) {
                    runCatching { legacyManager.setWifiEnabled(true) }
                }
                val configuration = WifiConfiguration()
                // WifiConfiguration expects ASCII SSIDs and passphrases wrapped in double quotes.
                // Open networks use key management NONE.
                configuration.SSID = "\"$ssid\""
                if (password.isNotEmpty()) {
                    configuration.preSharedKey = "\"$password\""
                    configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                } else {
                    configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                }
                try {
                    // addNetwork returns -1 on failure, so only a non-negative id goes on.
                    // Disconnecting first, then enabling with attemptConnect true, makes the
                    // device leave its current network and try this one; reconnect then starts the
                    // attempt.
                    val networkId = legacyManager.addNetwork(configuration)
                    if (networkId >= 0) {
                        legacyManager.disconnect()
                        legacyManager.enableNetwork(networkId, true)
                        legacyManager.reconnect()
                        return@attempt true
                    }
                } catch (_: Exception) {}
                false
            }
        }
        if (!started) {
            messageView?.setText(getString(R.string.wifi_connect_failed))
            connecting = false
            return
        }
        // The note appears only when the app is not device owner, and it replaces the connecting
        // status set earlier.
        val dpm = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (!dpm.isDeviceOwnerApp(packageName)) {
            messageView?.setText(getString(R.string.wifi_suggestion_note))
        }
        // Records whether Wi-Fi was already the active transport before this attempt.
        wifiTransportActive = isOnWifi()
        pendingSsid = ssid
        // Example: an attempt started at t = 1000000 ms gets a deadline of 1025000 ms.
        connectDeadlineMs = System.currentTimeMillis() + 25000
        // Removing the task before posting it leaves only one queued copy from this method.
        mainHandler.removeCallbacks(scanTimeoutTask)
        mainHandler.post(scanTimeoutTask)
    }

    /**
     * Rebuilds the Wi-Fi picker in wifiListContainer. If Wi-Fi or location access is missing, it
     * shows a single info line and returns. Otherwise it shows up to 8 networks as buttons, or an
     * empty-state text with the current-network button and a diagnostics line, and then a refresh
     * button at the end. With triggerScan true it may first start a scan, but the list is always
     * built from results the system already holds.
     */
    fun renderWifiList(triggerScan: Boolean) {
        val container = wifiListContainer ?: return
        // Cleared first, so repeated calls replace the list instead of appending to it.
        container.removeAllViews()
        val wifiManager = applicationContext.getSystemService("wifi") as? WifiManager
        if (wifiManager == null) {
            container.addView(createInfoText(getString(R.string.wifi_unavailable)))
            return
        }
        // Scan results need location access, so the permission hint replaces the list when it is
        // missing. From API 33 a different hint string is used.
        if (!hasLocationAccess()) {
            container.addView(createInfoText(getString(
                if (Build.VERSION.SDK_INT >= 33) R.string.wifi_perm_nearby else R.string.wifi_perm_location
            )))
            return
        }
        // Example: lastScanMs starts at 0, so the first triggered call scans. A second call 20 s
        // later skips the scan and only redraws; a call 31 s after the first scans again. Only a
        // call that attempts a scan posts LockActionRunnable 8 s later on the container.
        if (triggerScan && wifiManager.isWifiEnabled) {
            val now = System.currentTimeMillis()
            // Scans are throttled to one every 30 seconds
            if (now - lastScanMs >= 30000L) {
                lastScanMs = now
                scanPending = true
                scanDone = false
                // startScan can return false when the system throttles scans. That result, or an
                // exception, clears scanPending, so the empty state shows the refused text instead
                // of the scanning text.
                val scanStarted = runCatching { wifiManager.startScan() }.getOrDefault(false)
                scanStartResult = scanStarted
                if (!scanStarted) {
                    scanPending = false
                }
                container.postDelayed(LockActionRunnable(this, 0), 8000L)
            }
        }
        // Read at once, so this draw uses results the system already had and does not wait for a
        // scan started above.
        val scanResults = runCatching { wifiManager.scanResults }.getOrNull() ?: emptyList()
        val networks = scanResults.map { result ->
            val ssid = result.SSID ?: ""
            // Uppercased with Locale.ROOT so the match does not depend on the device language.
            // Example: "[WPA2-PSK-CCMP][ESS]" contains PSK and counts as secured; "[ESS]" alone
            // counts as open.
            val capabilities = (result.capabilities ?: "").uppercase(Locale.ROOT)
            val secured = capabilities.contains("WEP") || capabilities.contains("PSK") ||
                    capabilities.contains("EAP") || capabilities.contains("SAE")
            WifiEntry(ssid, result.level, secured)
        }
        // Keep the strongest entry for each SSID
        val strongestBySsid = networks
            .filter { !it.ssid.isBlank() }
            .groupBy { it.ssid }
            .mapValues { (_, entries) -> entries.maxByOrNull { it.level }!! }
        // Blank SSIDs were dropped and duplicates reduced to their highest level above; for
        // example, "Home" at -60 and -75 dBm keeps -60. The remaining entries are ordered by
        // SortComparator(3) and cut to the first 8.
        val visibleNetworks = strongestBySsid.values.sortedWith(SortComparator(3)).take(8)
        val networkCount = visibleNetworks.size
        val sdk = Build.VERSION.SDK_INT
        // Below API 33 this label always shows the cross, because the nearby-devices check is
        // skipped.
        val nearbyLabel = if (sdk >= 33 && checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_GRANTED)
            "l\u00e2n c\u1eadn \u2713" else "l\u00e2n c\u1eadn \u2717"
        val permissionLabel = if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            "quy\u1ec1n v\u1ecb tr\u00ed \u2717" else "quy\u1ec1n v\u1ecb tr\u00ed \u2713"
        val dpm = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // The labels are plain text for the diagnostics line; this one reflects isDeviceOwnerApp.
        val ownerLabel = if (dpm.isDeviceOwnerApp(packageName)) "DO \u2713" else "DO \u2717"
        val locationManager = getSystemService("location") as? LocationManager
        // Location services being off also hides scan results, so their state is reported. Before
        // API 28 location counts as on when either the gps or the network provider is enabled; any
        // exception counts as off.
        val locationEnabled = if (locationManager != null) {
            try {
                if (sdk >= 28) {
                    locationManager.isLocationEnabled
                } else {
                    locationManager.isProviderEnabled("gps") || locationManager.isProviderEnabled("network")
                }
            } catch (_: Exception) {
                false
            }
        } else {
            false
        }
        val locationLabel = if (locationEnabled) "V\u1ecb tr\u00ed b\u1eadt" else "V\u1ecb tr\u00ed t\u1eaft"
        val scanLabel = when (scanStartResult) {
            true -> "startScan OK"
            false -> "startScan t\u1eeb ch\u1ed1i"
            null -> "startScan ch\u01b0a ch\u1ea1y"
        }
        val resultLabel = if (scanDone) "k\u1ebft qu\u1ea3 \u0111\u00e3 v\u1ec1" else "k\u1ebft qu\u1ea3 ch\u01b0a v\u1ec1"
        val diagnostics = "Wi-Fi: $nearbyLabel \u00b7 $permissionLabel \u00b7 $ownerLabel \u00b7 $locationLabel \u00b7 " +
                "$scanLabel \u00b7 $resultLabel \u00b7 t\u00ecm th\u1ea5y $networkCount m\u1ea1ng"
        // Empty-state text is chosen in this order: a pending scan first, then a refused
        // startScan, then none found.
        if (visibleNetworks.isEmpty()) {
            val emptyText = getString(
                if (scanPending) R.string.wifi_scanning
                else if (scanStartResult == false) R.string.wifi_scan_refused
                else R.string.wifi_none_found
            )
            container.addView(createInfoText(emptyText))
            // Even with an empty list, the connected network gets its own button if its SSID can
            // be read. If Wi-Fi is up but the SSID cannot be read, an info line is shown instead.
            val currentSsid = currentSsid()
            if (currentSsid != null) {
                val button = Button(this)
                button.setText(getString(R.string.wifi_current_network, currentSsid))
                button.setGravity(Gravity.START or Gravity.CENTER_VERTICAL)
                button.setOnClickListener(MultiClickListener(2, this, currentSsid))
                container.addView(button)
            } else if (isOnWifi()) {
                container.addView(createInfoText(getString(R.string.wifi_connected_hidden)))
            }
            container.addView(createInfoText(diagnostics))
        } else {
            val currentSsid = currentSsid()
            // currentSsid is read once before the loop, and each entry is compared with it to mark
            // the connected network.
            for (entry in visibleNetworks) {
                val button = Button(this)
                // Secured entries get a fixed symbol suffix, and open ones get the open-network
                // text.
                val securityLabel = if (entry.secured) " \ud83d\udd12" else " \u2022 " + getString(R.string.wifi_open)
                val ssid = entry.ssid
                val currentLabel = if (currentSsid != null && ssid == currentSsid) " \u2022 " + getString(R.string.wifi_connected_mark) else ""
                val level = entry.level
                // Levels are 0 to 2 on both paths. Before API 30 the cut-offs are used: -55 dBm
                // and above gives 2, -70 and above gives 1, lower gives 0.
                val signalLevel = if (Build.VERSION.SDK_INT >= 30) {
                    WifiManager.calculateSignalLevel(level, 3)
                } else if (level >= -55) {
                    2
                } else if (level >= -70) {
                    1
                } else {
                    0
                }
                // Example: before API 30, an entry at -62 dBm gets level 1 and the fair text. Any
                // unexpected level falls back to the weak text.
                val qualityText = getString(when (signalLevel) {
                    1 -> R.string.signal_fair
                    2 -> R.string.signal_good
                    else -> R.string.signal_weak
                })
                button.setText(ssid + securityLabel + "  \u2022  " + qualityText + currentLabel)
                button.setGravity(Gravity.START or Gravity.CENTER_VERTICAL)
                // Each network button's click handler receives its WifiEntry, whereas the
                // current-network button in the empty state receives the SSID string.
                button.setOnClickListener(MultiClickListener(3, this, entry))
                container.addView(button)
            }
        }
        // Every render that gets past the early returns saves the diagnostics line to preferences
        // as lastWifiDiag, ignoring write errors, and also logs it under the CallDiag tag.
        try {
            getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit().putString("lastWifiDiag", diagnostics).apply()
        } catch (_: Exception) {}
        Log.i("CallDiag", diagnostics)
        // The refresh button is added last, after either the list or the empty state.
        val refreshButton = Button(this)
        refreshButton.setText(getString(R.string.wifi_refresh))
        refreshButton.setOnClickListener(LockButtonListener(this, 3))
        container.addView(refreshButton)
    }

    /**
     * True when either location permission is granted or the app is device owner. Device owner
     * status alone is enough, even without a location grant.
     */
    fun hasLocationAccess(): Boolean {
        val fineLocationGranted = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val dpm = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val isDO = dpm.isDeviceOwnerApp(packageName)
        return fineLocationGranted || isDO
    }

    /**
     * Returns the connected SSID with surrounding quotes stripped, so a raw value of Home in
     * quotes gives Home. It returns null when there is no WifiManager, no connection info, a blank
     * name, the "<unknown ssid>" placeholder the platform reports when the name cannot be read, or
     * an exception.
     */
    fun currentSsid(): String? {
        val wifiManager = applicationContext.getSystemService("wifi") as? WifiManager ?: return null
        var ssid: String? = null
        try {
            val connectionInfo = wifiManager.connectionInfo
            if (connectionInfo != null) {
                val ssidRaw: String? = connectionInfo.ssid
                if (ssidRaw != null) {
                    val cleaned = ssidRaw.trim().removeSurrounding("\"")
                    if (!cleaned.isBlank() && cleaned != "<unknown ssid>") {
                        ssid = cleaned
                    }
                }
            }
        } catch (_: Exception) {}
        return ssid
    }

    /**
     * Builds the whole view tree once, top to bottom: title, lock message, network status,
     * messages, unlock request, call button and note, incoming-call box, active-call box and
     * diagnostics footer. Only after every lateinit view is assigned does it register with
     * LockEngine and CallManager, publish instance and call refreshLockUi. Callbacks that reach
     * refreshLockUi or updateCallUi therefore find the views ready.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Orientation is fixed to portrait except on TVs.
        requestedOrientation = if (ViewFactory.isTv(this)) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // These flags let the screen appear over the keyguard and dismiss a non-secure keyguard
        // while it is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)

        val layout = ViewFactory.createVerticalLayout(this)
        // The scroll view keeps every control reachable on short screens or with large text.
        val scrollView = ScrollView(this).apply { addView(layout) }
        setContentView(scrollView)
        layout.setBackgroundColor(getResources().getColor(R.color.background))
        layout.setPadding(ViewFactory.dpToPx(this, 20), ViewFactory.dpToPx(this, 40), ViewFactory.dpToPx(this, 20), ViewFactory.dpToPx(this, 40))

        val textView = TextView(this).apply {
            setText("\uD83D\uDD12 " + getString(R.string.child_lock_title))
            setTextSize(ViewFactory.scaledTextSize(this@LockActivity, 26.0f))
            setTypeface(null, Typeface.BOLD)
            setTextColor(getResources().getColor(android.R.color.white))
            setGravity(Gravity.CENTER)
        }
        layout.addView(textView)

        subView = TextView(this).apply {
            setText(getString(R.string.child_lock_message))
            setTextSize(ViewFactory.scaledTextSize(this@LockActivity, 16.0f))
            setTextColor(getResources().getColor(android.R.color.white))
            setGravity(Gravity.CENTER)
            setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = ViewFactory.dpToPx(this@LockActivity, 12)
                bottomMargin = ViewFactory.dpToPx(this@LockActivity, 16)
            })
        }
        layout.addView(subView)

        // Displays the label built by updateNetworkLabel; a tap goes to LockButtonListener(0).
        val statusTextView = TextView(this).apply {
            setTextSize(16.0f)
            setTypeface(null, Typeface.BOLD)
            setTextColor(getResources().getColor(android.R.color.white))
            setBackgroundColor(getResources().getColor(R.color.success_green))
            setGravity(Gravity.CENTER)
            setPadding(ViewFactory.dpToPx(this@LockActivity, 12), ViewFactory.dpToPx(this@LockActivity, 10), ViewFactory.dpToPx(this@LockActivity, 12), ViewFactory.dpToPx(this@LockActivity, 10))
            setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = ViewFactory.dpToPx(this@LockActivity, 16)
            })
            setOnClickListener(LockButtonListener(this@LockActivity, 0))
        }
        statusView = statusTextView
        layout.addView(statusTextView)

        // Cleared and refilled by refreshLockUi with unread messages.
        msgContainer = LinearLayout(this).apply {
            setOrientation(LinearLayout.VERTICAL)
        }
        layout.addView(msgContainer)

        reasonInput = EditText(this).apply {
            setHint(getString(R.string.lock_reason_hint))
            setInputType(InputType.TYPE_CLASS_TEXT)
            setBackgroundColor(getResources().getColor(android.R.color.white))
            setPadding(ViewFactory.dpToPx(this@LockActivity, 12), ViewFactory.dpToPx(this@LockActivity, 12), ViewFactory.dpToPx(this@LockActivity, 12), ViewFactory.dpToPx(this@LockActivity, 12))
        }
        layout.addView(reasonInput)

        reqBtn = Button(this).apply {
            setText(getString(R.string.lock_request_unlock))
            setOnClickListener(LockButtonListener(this@LockActivity, 1))
        }
        layout.addView(reqBtn)

        // refreshLockUi enables or greys out this button according to allowCallLocked, and
        // callNote below explains when it is disabled.
        callBtn = Button(this@LockActivity).apply {
            setText(getString(R.string.call_parent))
            setTextSize(ViewFactory.scaledTextSize(this@LockActivity, 18.0f))
            setTypeface(null, Typeface.BOLD)
            setTextColor(getResources().getColor(R.color.background))
            setBackground(ViewFactory.createSelectorBackground(this@LockActivity, getResources().getColor(android.R.color.white), getResources().getColor(R.color.primary_dark), getResources().getColor(R.color.background)))
            setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewFactory.dpToPx(this@LockActivity, 56)).apply {
                topMargin = ViewFactory.dpToPx(this@LockActivity, 16)
            })
            setOnClickListener(LockButtonListener(this@LockActivity, 2))
        }
        layout.addView(callBtn)

        callNote = TextView(this@LockActivity).apply {
            setTextSize(14.0f)
            setTextColor(getResources().getColor(android.R.color.white))
            setGravity(Gravity.CENTER)
            setVisibility(View.GONE)
            setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = ViewFactory.dpToPx(this@LockActivity, 8)
            })
        }
        layout.addView(callNote)

        // updateCallUi shows this box only in the ringing state. Its answer and decline buttons
        // use CallControlListener 1 and 2.
        incomingBox = LinearLayout(this@LockActivity).apply {
            setOrientation(LinearLayout.VERTICAL)
            setVisibility(View.GONE)
            setBackgroundColor(getResources().getColor(R.color.success_green))
            setPadding(ViewFactory.dpToPx(this@LockActivity, 12), ViewFactory.dpToPx(this@LockActivity, 12), ViewFactory.dpToPx(this@LockActivity, 12), ViewFactory.dpToPx(this@LockActivity, 12))
            setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = ViewFactory.dpToPx(this@LockActivity, 16)
            })
        }
        incomingTitle = TextView(this@LockActivity).apply {
            setText(getString(R.string.call_incoming))
            setTextSize(ViewFactory.scaledTextSize(this@LockActivity, 22.0f))
            setTypeface(null, Typeface.BOLD)
            setTextColor(getResources().getColor(android.R.color.white))
            setGravity(Gravity.CENTER)
        }
        incomingBox.addView(incomingTitle)
        incomingBox.addView(Button(this@LockActivity).apply {
            setText(getString(R.string.call_answer))
            setTextSize(ViewFactory.scaledTextSize(this@LockActivity, 18.0f))
            setTypeface(null, Typeface.BOLD)
            setTextColor(getResources().getColor(R.color.success_green))
            setBackground(ViewFactory.createSelectorBackground(this@LockActivity, getResources().getColor(android.R.color.white), getResources().getColor(R.color.primary_dark), getResources().getColor(R.color.success_green)))
            setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewFactory.dpToPx(this@LockActivity, 52)).apply {
                topMargin = ViewFactory.dpToPx(this@LockActivity, 8)
            })
            setOnClickListener(CallControlListener(1))
        })
        incomingBox.addView(Button(this@LockActivity).apply {
            setText(getString(R.string.call_decline))
            setTextSize(ViewFactory.scaledTextSize(this@LockActivity, 18.0f))
            setTypeface(null, Typeface.BOLD)
            setTextColor(getResources().getColor(R.color.background))
            setBackground(ViewFactory.createSelectorBackground(this@LockActivity, getResources().getColor(android.R.color.white), getResources().getColor(R.color.primary_dark), getResources().getColor(R.color.background)))
            setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewFactory.dpToPx(this@LockActivity, 52)).apply {
                topMargin = ViewFactory.dpToPx(this@LockActivity, 8)
            })
            setOnClickListener(CallControlListener(2))
        })
        layout.addView(incomingBox)

        // Shared by the outgoing and connected states. updateCallUi relabels the title and the end
        // button, and hides the timer and the speaker button while connecting.
        activeCallBox = LinearLayout(this@LockActivity).apply {
            setOrientation(LinearLayout.VERTICAL)
            setVisibility(View.GONE)
            setBackgroundColor(getResources().getColor(R.color.success_green))
            setPadding(ViewFactory.dpToPx(this@LockActivity, 12), ViewFactory.dpToPx(this@LockActivity, 12), ViewFactory.dpToPx(this@LockActivity, 12), ViewFactory.dpToPx(this@LockActivity, 12))
            setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = ViewFactory.dpToPx(this@LockActivity, 16)
            })
        }
        activeCallTitle = TextView(this@LockActivity).apply {
            setText(getString(R.string.call_in_progress))
            setTextSize(ViewFactory.scaledTextSize(this@LockActivity, 22.0f))
            setTypeface(null, Typeface.BOLD)
            setTextColor(getResources().getColor(android.R.color.white))
            setGravity(Gravity.CENTER)
        }
        activeCallBox.addView(activeCallTitle)
        // Starts at 00:00. In the connected state it is rewritten from CallManager.callStartMs,
        // and callTimerTask is posted for later updates.
        activeCallTimer = TextView(this@LockActivity).apply {
            setText("00:00")
            setTextSize(ViewFactory.scaledTextSize(this@LockActivity, 40.0f))
            setTypeface(null, Typeface.BOLD)
            setTextColor(getResources().getColor(android.R.color.white))
            setGravity(Gravity.CENTER)
        }
        activeCallBox.addView(activeCallTimer)
        // Shown in the connected state only when CallManager reports no microphone.
        noMicNote = TextView(this@LockActivity).apply {
            setText(getString(R.string.call_no_mic_note))
            setTextSize(ViewFactory.scaledTextSize(this@LockActivity, 16.0f))
            setTextColor(getResources().getColor(android.R.color.white))
            setGravity(Gravity.CENTER)
            setVisibility(View.GONE)
            setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = ViewFactory.dpToPx(this@LockActivity, 8)
            })
        }
        activeCallBox.addView(noMicNote)
        activeCallSpeakerBtn = Button(this@LockActivity).apply {
            setText(getString(R.string.call_speaker))
            setTextSize(ViewFactory.scaledTextSize(this@LockActivity, 18.0f))
            setTypeface(null, Typeface.BOLD)
            setTextColor(getResources().getColor(R.color.background))
            setBackground(ViewFactory.createSelectorBackground(this@LockActivity, getResources().getColor(android.R.color.white), getResources().getColor(R.color.primary_dark), getResources().getColor(R.color.background)))
            setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewFactory.dpToPx(this@LockActivity, 52)).apply {
                topMargin = ViewFactory.dpToPx(this@LockActivity, 8)
            })
            setOnClickListener(MultiClickListener(this, this@LockActivity))
        }
        activeCallBox.addView(activeCallSpeakerBtn)
        activeCallEndBtn = Button(this@LockActivity).apply {
            setText(getString(R.string.call_end))
            setTextSize(ViewFactory.scaledTextSize(this@LockActivity, 18.0f))
            setTypeface(null, Typeface.BOLD)
            setTextColor(getResources().getColor(R.color.background))
            setBackground(ViewFactory.createSelectorBackground(this@LockActivity, getResources().getColor(android.R.color.white), getResources().getColor(R.color.primary_dark), getResources().getColor(R.color.background)))
            setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewFactory.dpToPx(this@LockActivity, 52)).apply {
                topMargin = ViewFactory.dpToPx(this@LockActivity, 8)
            })
            setOnClickListener(CallControlListener(3))
        }
        activeCallBox.addView(activeCallEndBtn)
        layout.addView(activeCallBox)

        // refreshLockUi fills it with the lines from DeviceDiagnostics.collectLines, joined by
        // newlines.
        val footerTextView = TextView(this@LockActivity).apply {
            setTextSize(11.0f)
            setTextColor(getResources().getColor(android.R.color.white))
            setGravity(Gravity.CENTER)
            setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = ViewFactory.dpToPx(this@LockActivity, 16)
            })
        }
        footerView = footerTextView
        layout.addView(footerTextView)

        // Registered only after all views exist; onDestroy removes these same objects.
        LockEngine.cleanupActions.add(dataListener)
        CallManager.INSTANCE.listener = callListener

        // Runs before the first refreshLockUi, which copies collectLines into the footer. Any
        // exception is ignored.
        runCatching { DeviceDiagnostics.refresh(this) }

        instance = WeakReference(this)
        refreshLockUi()

        if (::callBtn.isInitialized) {
            val button: View = callBtn
            val uiModeManagerInstance = button.context.getSystemService("uimode") as? UiModeManager
            // On a TV, focus is posted to the call button so a D-pad user starts on
            // a control.
            if (uiModeManagerInstance != null && uiModeManagerInstance.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
                button.post(TvFocusTask(button, 5))
            }
        }
    }

    /**
     * Undoes onCreate and onResume: stops the call timer and the scan task, closes the dialog,
     * leaves lock task mode if it was entered, and unregisters from LockEngine and CallManager.
     * The listener and instance are cleared only while they still point to this activity, so a
     * newer instance that already replaced them keeps its registrations.
     */
    override fun onDestroy() {
        callHandler.removeCallbacks(callTimerTask)
        dialog?.dismiss()
        mainHandler.removeCallbacks(scanTimeoutTask)
        if (lockTaskActive) {
            runCatching { stopLockTask() }
            lockTaskActive = false
        }
        LockEngine.cleanupActions.remove(dataListener)
        if (CallManager.INSTANCE.listener == callListener) {
            CallManager.INSTANCE.listener = null
        }
        if (instance?.get() == this) {
            instance = null
        }
        super.onDestroy()
    }

    /**
     * The back key does nothing here, so it cannot close the lock screen.
     */
    override fun onBackPressed() {}

    override fun onPause() {
        // The field is cleared before unregistering, so a second onPause does not unregister
        // again. Unregister errors are ignored.
        networkCallback?.let { callback ->
            networkCallback = null
            val connectivityManager = getSystemService("connectivity")
            val connectivityManagerInstance = connectivityManager as? ConnectivityManager
            connectivityManagerInstance?.let { cm ->
                try { cm.unregisterNetworkCallback(callback) } catch (_: Throwable) {}
            }
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Set again on every resume, so this activity receives call updates whenever it is in
        // front.
        CallManager.INSTANCE.listener = callListener

        // A watcher is registered only when none is held. If registration throws, the field stays
        // null and the next onResume tries again.
        if (networkCallback == null) {
            val connectivityManager = getSystemService("connectivity")
            val connectivityManagerInstance = connectivityManager as? ConnectivityManager
            connectivityManagerInstance?.let { manager ->
                val networkWatcher = NetworkWatcher(this, 0)
                try {
                    manager.registerDefaultNetworkCallback(networkWatcher)
                    this.networkCallback = networkWatcher
                } catch (_: Throwable) {}
            }
        }
        updateNetworkLabel()

        val dpm = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Lock task mode is entered only as device owner, and only once. A failure leaves
        // lockTaskActive false, so the next resume tries again.
        if (dpm.isDeviceOwnerApp(packageName) && !lockTaskActive) {
            try {
                startLockTask()
                lockTaskActive = true
            } catch (_: Exception) {}
        }
        // Runs after the lock-task step and may call finish() if the device should no longer be
        // locked.
        refreshLockUi()

        if (::callBtn.isInitialized) {
            val button: View = callBtn
            val uiModeManagerInstance = button.context.getSystemService("uimode") as? UiModeManager
            if (uiModeManagerInstance != null && uiModeManagerInstance.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
                button.post(TvFocusTask(button, 5))
            }
        }
    }

    /**
     * Redraws the lock screen from LockEngine state: the message with an end time when one is
     * known, up to three unread messages, the call and unlock-request buttons, the call boxes, the
     * network label and the diagnostics footer. It finishes the activity when
     * LockEngine.shouldBeLocked reports that the device should not be locked.
     */
    fun refreshLockUi() {
        if (!::subView.isInitialized) return

        val now = System.currentTimeMillis()
        val deviceDoc = LockEngine.deviceDoc
        // An end time is worked out only when there is no device doc or the doc is not locked. It
        // comes from an active schedule when one is found, otherwise from a temporary lock in
        // preferences. A locked device doc shows no end time.
        val lockEndMs: Long? = if (deviceDoc == null || !deviceDoc.locked) {
            val activeSchedule = LockEngine.findActiveLockSchedule(now)
            if (activeSchedule != null) {
                // A schedule that is returned but not active at this moment gives no end time.
                if (activeSchedule.isActiveAt(now)) {
                    val endMins = parseMinutes(activeSchedule.endTime)
                    if (endMins != null) {
                        val cal = Calendar.getInstance().apply { timeInMillis = now }
                        val currentMins = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
                        val startMins = parseMinutes(activeSchedule.startTime)
                        if (startMins != null) {
                            // Overnight schedule: the end falls on the next day
                            cal.add(Calendar.DAY_OF_YEAR, if (startMins > endMins && currentMins >= startMins) 1 else 0)
                            // Example: a schedule from 21:00 (1260) to 06:30 (390). At 23:10
                            // (1390) the end is tomorrow at 06:30; at 05:00 (300) it is today at
                            // 06:30. A daytime 08:00–11:00 schedule never adds a day. parseMinutes
                            // values are used as minutes since midnight, so 390 gives hour 6,
                            // minute 30.
                            cal.set(Calendar.HOUR_OF_DAY, endMins / 60)
                            cal.set(Calendar.MINUTE, endMins % 60)
                            cal.set(Calendar.SECOND, 0)
                            cal.set(Calendar.MILLISECOND, 0)
                            cal.getTimeInMillis()
                        } else null
                    } else null
                } else null
            } else {
                val prefs = LockEngine.appContext.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE)
                // A stored time in the past, or the default 0 when nothing is stored, means no
                // temporary lock.
                if (prefs.getLong("tempLockUntilMs", 0L) > now) {
                    prefs.getLong("tempLockUntilMs", 0L)
                } else null
            }
        } else null

        subView.setText(
            if (lockEndMs != null) {
                // The end time is formatted as hours and minutes in the default locale.
                val format: DateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
                "${getString(R.string.child_lock_message)}\n${getString(R.string.lock_temp_until, format.format(Date(lockEndMs)))}"
            } else {
                // With no end time, an active schedule still adds the schedule line. The schedule
                // is looked up again with a fresh clock reading.
                val activeSchedule = LockEngine.findActiveLockSchedule(System.currentTimeMillis())
                if (activeSchedule != null) {
                    "${getString(R.string.child_lock_message)}\n${getString(R.string.lock_schedule_off)}"
                } else {
                    getString(R.string.child_lock_message)
                }
            }
        )

        // Rebuilt from scratch on each refresh, so messages that have been read drop off.
        msgContainer.removeAllViews()
        val messages = LockEngine.messages
        val unreadMessages = ArrayList<MessageDoc>()
        for (msg in messages) {
            if (msg.readAt == null) unreadMessages.add(msg)
        }

        // Only the first 3 unread messages, in the order they appear in LockEngine.messages,
        // are shown. Read ones are skipped.
        val messagesToShow = unreadMessages.take(3)
        for (message in messagesToShow) {
            // Blank text is replaced by an attachment label. An image gets the image text, a file
            // gets its name or the generic file text, and any other type keeps the blank content.
            var safeContent = message.content
            if (safeContent.isBlank()) {
                val attachmentType = message.attachmentType
                safeContent = when (attachmentType) {
                    "image" -> "\uD83D\uDCCE " + getString(R.string.msg_image_attachment)
                    "file" -> "\uD83D\uDCCE " + (message.attachmentName ?: getString(R.string.msg_file_attachment))
                    else -> message.content
                }
            }

            val textView = TextView(this@LockActivity).apply {
                setText("\uD83D\uDCAC " + safeContent)
                val uiModeManager = getSystemService("uimode")
                val uiModeManagerInstance = uiModeManager as? UiModeManager
                // On a TV the message text is larger.
                setTextSize(if (uiModeManagerInstance != null && uiModeManagerInstance.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) 22.099998f else 17.0f)
                setTypeface(null, Typeface.BOLD)
                setTextColor(getResources().getColor(android.R.color.white))
                // Focusable, with a white outline in the focused state, so D-pad users can see
                // which message is selected.
                setFocusable(true)

                val backgroundColor = getResources().getColor(R.color.success_green)
                val whiteColor = getResources().getColor(android.R.color.white)
                val cornerRadius = ViewFactory.dpToPx(this@LockActivity, 8).toFloat()

                val normalDrawable = GradientDrawable().apply {
                    setColor(backgroundColor)
                    setCornerRadius(cornerRadius)
                }
                val focusedDrawable = GradientDrawable().apply {
                    setColor(backgroundColor)
                    setCornerRadius(cornerRadius)
                    setStroke(ViewFactory.dpToPx(this@LockActivity, 3), whiteColor)
                }
                setBackground(StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_focused), focusedDrawable)
                    addState(IntArray(0), normalDrawable)
                })

                val dpPadding = ViewFactory.dpToPx(this@LockActivity, 12)
                setPadding(dpPadding, dpPadding, dpPadding, dpPadding)
                setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    bottomMargin = ViewFactory.dpToPx(this@LockActivity, 8)
                })
                setOnClickListener(MessageClickListener(message, 0))
            }
            msgContainer.addView(textView)
        }

        // finish() only schedules the close; the remaining updates below still run in this call.
        if (!LockEngine.shouldBeLocked(LockEngine)) {
            finish()
        }

        // Calls default to allowed when the device doc is missing.
        val callAllowed = LockEngine.deviceDoc?.allowCallLocked ?: true

        callBtn.isEnabled = callAllowed
        callBtn.alpha = if (callAllowed) 1.0f else 0.5f
        callNote.setVisibility(if (callAllowed) View.GONE else View.VISIBLE)
        if (!callAllowed) {
            callNote.setText(getString(R.string.call_parent_disabled))
        }

        // While isUnlockRequestApproved returns true, the request button shows the sent text and
        // is greyed out. Otherwise it is re-enabled, so a later false restores it.
        if (LockEngine.isUnlockRequestApproved()) {
            reqBtn.setText(getString(R.string.lock_request_sent))
            reqBtn.setEnabled(false)
            reqBtn.setAlpha(0.5f)
        } else {
            reqBtn.setText(getString(R.string.lock_request_unlock))
            reqBtn.setEnabled(true)
            reqBtn.setAlpha(1.0f)
        }

        updateCallUi()
        updateNetworkLabel()

        footerView?.setText(DeviceDiagnostics.collectLines(this).joinToString("\n"))
    }

    /**
     * Maps CallManager.state to the two call boxes. It switches on the enum ordinal, so the
     * numbers here follow the enum's declaration order, and reordering that enum would show the
     * wrong box. Each state removes callTimerTask, and only the connected state posts it again.
     */
    fun updateCallUi() {
        if (!::incomingBox.isInitialized || !::activeCallBox.isInitialized) return

        val stateIndex = CallManager.state.ordinal
        val defaultPeerName = "B\u1ED1/M\u1EB9"

        when (stateIndex) {
            0 -> { // Idle
                incomingBox.setVisibility(View.GONE)
                activeCallBox.setVisibility(View.GONE)
                callHandler.removeCallbacks(callTimerTask)
            }
            1 -> { // Outgoing
                incomingBox.setVisibility(View.GONE)
                activeCallTitle.setText(getString(R.string.call_connecting))
                activeCallTimer.setVisibility(View.GONE)
                activeCallSpeakerBtn.setVisibility(View.GONE)
                activeCallEndBtn.setText(getString(R.string.call_cancel))
                activeCallBox.setVisibility(View.VISIBLE)
                callHandler.removeCallbacks(callTimerTask)
            }
            2 -> { // Ringing
                // A blank peer name falls back to the hard-coded default label.
                val peerName = CallManager.INSTANCE.peerName.takeUnless { it.isBlank() } ?: defaultPeerName
                incomingTitle.setText(peerName + " " + getString(R.string.call_ringing))
                incomingBox.setVisibility(View.VISIBLE)
                activeCallBox.setVisibility(View.GONE)
                callHandler.removeCallbacks(callTimerTask)

                val box: View = incomingBox
                val uiModeManagerInstance = box.context.getSystemService("uimode") as? UiModeManager
                if (uiModeManagerInstance != null && uiModeManagerInstance.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
                    // On a TV a TvFocusTask is posted for the incoming box, the same way onCreate
                    // does for the call button.
                    box.post(TvFocusTask(box, 5))
                }
            }
            3 -> { // Connected
                incomingBox.setVisibility(View.GONE)
                val peerName = CallManager.INSTANCE.peerName.takeUnless { it.isBlank() } ?: defaultPeerName
                activeCallTitle.setText(peerName + " \u2014 " + getString(R.string.call_in_progress))
                activeCallTimer.setVisibility(View.VISIBLE)
                // Shows the time since CallManager.callStartMs, or 00:00 while that value is 0 or
                // less.
                activeCallTimer.setText(formatDuration(if (CallManager.callStartMs > 0L) System.currentTimeMillis() - CallManager.callStartMs else 0L))
                noMicNote.setVisibility(if (CallManager.INSTANCE.hasMicrophone(this)) View.GONE else View.VISIBLE)
                activeCallSpeakerBtn.setVisibility(View.VISIBLE)
                // Shows the earpiece string while CallManager.speakerOn is true and the speaker
                // string otherwise.
                activeCallSpeakerBtn.setText(getString(if (CallManager.INSTANCE.speakerOn) R.string.call_earpiece else R.string.call_speaker))
                activeCallEndBtn.setText(getString(R.string.call_end))
                activeCallBox.setVisibility(View.VISIBLE)
                // Removing the task before posting it keeps repeated updates in this state from
                // queuing several timer tasks.
                callHandler.removeCallbacks(callTimerTask)
                callHandler.post(callTimerTask)
            }
        }
    }

    /**
     * Starts a call to the device doc's parentId. A missing or blank parentId, or a false result
     * from CallManager, shows the not-ready toast. No network shows its own toast and records the
     * step. On success the call UI is requested through LockEngine.showCallUi.
     */
    fun startOutgoingCall() {
        val parentId = LockEngine.deviceDoc?.parentId
        if (parentId != null && !parentId.isBlank()) {
            // Falls back to a hard-coded default name when childName is absent.
            val name = LockEngine.deviceDoc?.childName ?: "B\u00e9"
            if (!CallManager.INSTANCE.isOnline()) {
                try {
                    // commit() writes synchronously, so lastCallStep and its time are stored
                    // before the toast appears. A failed write is ignored.
                    val prefs = getSharedPreferences("qlmc_child", Context.MODE_PRIVATE)
                    prefs.edit()
                        .putString("lastCallStep", "no_network")
                        .putLong("lastCallStepMs", System.currentTimeMillis())
                        .commit()
                } catch (_: Exception) {}
                Log.i("CallDiag", "no_network")
                Toast.makeText(this, getString(R.string.call_no_network), Toast.LENGTH_LONG).show()
                return
            }
            val success = CallManager.INSTANCE.startOutgoingCall(parentId, name)
            if (!success) {
                Toast.makeText(this, getString(R.string.call_not_ready), Toast.LENGTH_SHORT).show()
            } else {
                LockEngine.showCallUi("", "B\u1ED1/M\u1EB9")
            }
        } else {
            Toast.makeText(this, getString(R.string.call_not_ready), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds the status line. A missing connectivity service, no active network, or no internet
     * capability each give the no-internet text; otherwise the line names Wi-Fi, mobile or another
     * transport. The text always ends with a fixed marker character.
     */
    fun updateNetworkLabel() {
        val statusTextView = statusView ?: return
        val connectivityManager = getSystemService("connectivity")
        val connectivityManagerInstance = connectivityManager as? ConnectivityManager
        val finalMessage: String

        if (connectivityManagerInstance != null) {
            var activeNetwork: Network? = null
            try { activeNetwork = connectivityManagerInstance.getActiveNetwork() } catch (_: Exception) {}

            if (activeNetwork != null) {
                var capabilities: NetworkCapabilities? = null
                try { capabilities = connectivityManagerInstance.getNetworkCapabilities(activeNetwork) } catch (_: Exception) {}

                if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        val wifiManager = getApplicationContext().getSystemService("wifi")
                        val wifiManagerInstance = wifiManager as? WifiManager
                        val wifiInfo: WifiInfo? = if (wifiManagerInstance != null) {
                            try { wifiManagerInstance.getConnectionInfo() } catch (_: Exception) { null }
                        } else null

                        // Int.MIN_VALUE marks missing connection info and -127 is the platform's
                        // invalid RSSI, so both skip the quality text. Example: -62 dBm before API
                        // 30 gives level 1 and the fair text, with the same thresholds as
                        // renderWifiList.
                        val rssi = wifiInfo?.getRssi() ?: Int.MIN_VALUE
                        var qualityText: String? = null
                        if (rssi != Int.MIN_VALUE && rssi > -127) {
                            val level = if (Build.VERSION.SDK_INT >= 30) {
                                WifiManager.calculateSignalLevel(rssi, 3)
                            } else {
                                if (rssi >= -55) 2 else if (rssi >= -70) 1 else 0
                            }
                            qualityText = when (level) {
                                0 -> getString(R.string.signal_weak)
                                1 -> getString(R.string.signal_fair)
                                2 -> getString(R.string.signal_good)
                                else -> null
                            }
                        }

                        var ssidName: String? = null
                        if (wifiInfo != null) {
                            val ssidRaw: String? = wifiInfo.getSSID()
                            if (ssidRaw != null) {
                                ssidName = ssidRaw.trim().removeSurrounding("\"")
                            }
                        }

                        // A missing, blank or placeholder SSID uses the connecting wording, with
                        // or without the quality text.
                        finalMessage = if (ssidName == null || ssidName.isBlank() || ssidName == "<unknown ssid>") {
                            if (qualityText != null) getString(R.string.child_network_wifi_connecting_quality, qualityText)
                            else getString(R.string.child_network_wifi_connecting)
                        } else {
                            if (qualityText != null) getString(R.string.child_network_wifi_connected_quality, ssidName, qualityText)
                            else getString(R.string.child_network_wifi_connected, ssidName)
                        }
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        // getDataNetworkType can throw without phone-state permission, so any
                        // failure falls back to the plain mobile label. LTE shows 4G and NR
                        // shows 5G; other types show no quality.
                        val mobileQuality = runCatching {
                            val telephonyManager = getSystemService("phone")
                            val telephonyManagerInstance = telephonyManager as? TelephonyManager
                            if (telephonyManagerInstance != null) {
                                val networkType = telephonyManagerInstance.getDataNetworkType()
                                if (networkType == TelephonyManager.NETWORK_TYPE_LTE) "4G" else if (networkType == TelephonyManager.NETWORK_TYPE_NR) "5G" else null
                            } else null
                        }.getOrNull()

                        finalMessage = if (mobileQuality != null) getString(R.string.child_network_mobile_quality, mobileQuality)
                        else getString(R.string.child_network_mobile)
                    } else {
                        finalMessage = getString(R.string.child_network_other)
                    }
                } else {
                    finalMessage = getString(R.string.child_network_no_internet)
                }
            } else {
                finalMessage = getString(R.string.child_network_no_internet)
            }
        } else {
            finalMessage = getString(R.string.child_network_no_internet)
        }
        statusTextView.setText(finalMessage + " \u203a")
    }

    /**
     * Plain 14 sp text that renderWifiList uses for hints, empty states and the diagnostics line.
     */
    fun createInfoText(text: String): TextView {
        return TextView(this@LockActivity).apply {
            setText(text)
            setTextSize(14.0f)
        }
    }

}
