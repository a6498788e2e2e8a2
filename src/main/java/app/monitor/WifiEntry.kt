package app.monitor

/** One network in the lock screen's Wi-Fi list: SSID, signal level in dBm, and whether it needs a password. */
data class WifiEntry(@JvmField val ssid: String, @JvmField val level: Int, @JvmField val secured: Boolean)
