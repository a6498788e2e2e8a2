/*
 * Builds the child device's home screen in code and keeps it in step with the shared LockEngine
 * state. onCreate creates every view, then launches bootstrap in lifecycleScope, which loads and
 * syncs this device's document, starts the command service and draws the state. While the activity
 * is resumed, dataListener sits in LockEngine.cleanupActions, so each update redraws through
 * refreshState on the UI thread; onPause takes it out again. The permission checklist is rebuilt
 * from permissionRows, whose grant buttons start one of five launchers, and every launcher result
 * leads back to a redraw. Both refresh methods return early until onCreate has built their views.
 */
package vn.quavator.quanlymaycon.child

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.device.DeviceOwner
import app.monitor.ActionClickListener
import app.monitor.LockEngine
import app.monitor.MainActionListener
import app.monitor.MainClickListener
import app.monitor.MessageClickListener
import app.monitor.MultiClickListener
import app.monitor.PermissionRow
import app.monitor.ViewFactory
import kotlinx.coroutines.launch
import support.ChildSupport
import vn.quavator.quanlymaycon.R

/**
 * The launcher screen: pairing status and pairing code, the permission checklist, the parent's
 * messages, a message to the parent and, while locked, an unlock request with a reason.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Not private, unlike the other views, so code outside this class can reach the message input,
     * send button and reason input; the click listeners are handed this activity.
     */
    lateinit var msgInput: EditText
    lateinit var msgSendBtn: Button
    lateinit var reasonInput: EditText
    private lateinit var statusView: TextView
    private lateinit var codeView: TextView
    private lateinit var codeHint: TextView
    private lateinit var lockView: TextView
    private lateinit var permContainer: LinearLayout
    private lateinit var pairedBox: LinearLayout
    private lateinit var msgContainer: LinearLayout
    private lateinit var unlockBox: LinearLayout
    private lateinit var reqBtn: Button

    // Every launcher's result only redraws the checklist (MainActionListener modes 0-4).
    private val notificationLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), MainActionListener(this, 0)::onActivityResult)
    /**
     * The launchers are property initializers because registerForActivityResult must be called
     * before the activity is started; registering from a grant button's click handler would throw.
     */
    private val microphoneLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), MainActionListener(this, 1)::onActivityResult)
    /**
     * Location asks for fine and coarse together in one dialog, and the result arrives as a map
     * per permission.
     */
    private val locationLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), MainActionListener(this, 2)::onActivityResult)
    /**
     * The device admin and settings screens report back through StartActivityForResult; the tick
     * itself comes from re-running each row's check, not from the result code.
     */
    private val adminLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), MainActionListener(this, 3)::onActivityResult)
    private val settingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), MainActionListener(this, 4)::onActivityResult)

    // Snapshot updates reach LockEngine on any thread; the screen is redrawn on the UI thread.
    private val dataListener: () -> Unit = { runOnUiThread { refreshState() } }

    /**
     * Lazy because getString needs resources that are not available while field initializers run;
     * the first use is refreshPermissions from onResume. Each row holds a title, a description, a
     * granted check that is re-run on every redraw, the action for its grant button, and a tag
     * string.
     */
    private val permissionRows by lazy {
        listOf(
            PermissionRow(getString(R.string.perm_accessibility_title), getString(R.string.perm_accessibility_desc),
                { isAccessibilityOn() },
                { settingsLauncher.launch(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }, "accessibility"),
            PermissionRow(getString(R.string.perm_admin_title), getString(R.string.perm_admin_desc),
                { DeviceOwner.isDeviceAdmin(this) },
                {
                    // The component passed here is the receiver the system activates as this app's
                    // device admin; the explanation reuses the row's description text.
                    adminLauncher.launch(Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                        .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName(this, MyDeviceAdminReceiver::class.java))
                        .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.perm_admin_desc)))
                }, "admin"),
            PermissionRow(getString(R.string.perm_overlay_title), getString(R.string.perm_overlay_desc),
                { Settings.canDrawOverlays(this) },
                {
                    // The package: URI opens the overlay page for this app directly instead of the
                    // list of all apps.
                    settingsLauncher.launch(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
                }, "overlay"),
            // Below API 33 notifications need no permission.
            PermissionRow(getString(R.string.perm_notifications_title), getString(R.string.perm_notifications_desc),
                { Build.VERSION.SDK_INT < 33 || isGranted(Manifest.permission.POST_NOTIFICATIONS) },
                { notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) }, "notifications"),
            PermissionRow(getString(R.string.perm_microphone_title), getString(R.string.perm_microphone_desc),
                { isGranted(Manifest.permission.RECORD_AUDIO) },
                { microphoneLauncher.launch(Manifest.permission.RECORD_AUDIO) }, "microphone"),
            // Coarse location counts, as on the lock screen's Wi-Fi list.
            PermissionRow(getString(R.string.perm_location_title), getString(R.string.perm_location_desc),
                { isGranted(Manifest.permission.ACCESS_FINE_LOCATION) || isGranted(Manifest.permission.ACCESS_COARSE_LOCATION) },
                {
                    locationLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                }, "location"),
        )
    }

    companion object {
        const val defaultFlag = 0

        /**
         * Signs in and loads this device's document (it gets a pairing code while unpaired), hands
         * it to LockEngine, then starts the background service and shows the state.
         */
        @JvmStatic
        suspend fun bootstrap(activity: MainActivity) {
            // Runs on the main thread inside lifecycleScope, so suspending here does not block the
            // UI, and the coroutine is cancelled if the activity is destroyed first.
            val doc = LockEngine.repository.loadLockState()
            // The loaded document is passed back to the repository before the service is started,
            // and refreshState runs only after both steps have finished.
            LockEngine.repository.syncLockState(doc)
            ChildSupport.startCommandService(activity)
            // Called directly rather than through dataListener, because bootstrap already runs on
            // the main thread.
            activity.refreshState()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before anything else, using the application context, so LockEngine has a context
        // that does not hold on to this activity.
        LockEngine.appContext = applicationContext
        // Phones are held to portrait; on a TV the orientation is left unspecified so the system
        // chooses it.
        requestedOrientation = if (ViewFactory.isTv(this)) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        val layout = ViewFactory.createVerticalLayout(this)
        // The whole screen sits in one ScrollView, so long permission and message lists scroll
        // instead of being cut off.
        setContentView(ScrollView(this).apply { addView(layout) })

        statusView = TextView(this).apply {
            textSize = ViewFactory.scaledTextSize(this@MainActivity, 18f)
            setTypeface(null, Typeface.BOLD)
            setTextColor(resources.getColor(R.color.text_primary))
            gravity = Gravity.CENTER
        }
        layout.addView(statusView)
        codeView = TextView(this).apply {
            textSize = ViewFactory.scaledTextSize(this@MainActivity, 40f)
            setTypeface(Typeface.MONOSPACE, Typeface.BOLD)
            setTextColor(resources.getColor(R.color.accent))
            gravity = Gravity.CENTER
            // Wide letter spacing in a bold monospace face keeps each character of the pairing
            // code visually apart.
            letterSpacing = 0.2f
        }
        layout.addView(codeView)
        codeHint = TextView(this).apply {
            text = getString(R.string.main_pair_code_hint)
            setTextColor(resources.getColor(R.color.text_secondary))
            gravity = Gravity.CENTER
        }
        layout.addView(codeHint)
        lockView = TextView(this).apply {
            textSize = ViewFactory.scaledTextSize(this@MainActivity, 16f)
            gravity = Gravity.CENTER
            setPadding(0, ViewFactory.dpToPx(this@MainActivity, 8), 0, 0)
        }
        layout.addView(lockView)

        layout.addView(sectionTitle(getString(R.string.main_permissions)))
        permContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        layout.addView(permContainer)

        // Messages, writing to the parent and the unlock request need a paired device.
        pairedBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        layout.addView(pairedBox)
        pairedBox.addView(sectionTitle(getString(R.string.main_messages)))
        msgContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        pairedBox.addView(msgContainer)
        msgInput = EditText(this).apply { hint = getString(R.string.main_msg_hint) }
        pairedBox.addView(msgInput)
        msgSendBtn = ViewFactory.createButton(this, getString(R.string.main_msg_send), true)
        msgSendBtn.setOnClickListener(MainClickListener(this, 0))
        pairedBox.addView(msgSendBtn)

        // unlockBox is nested inside pairedBox, so it can only show when the device is paired and,
        // per refreshState, also locked.
        unlockBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        pairedBox.addView(unlockBox)
        reasonInput = EditText(this).apply { hint = getString(R.string.main_reason_hint) }
        unlockBox.addView(reasonInput)
        reqBtn = ViewFactory.createButton(this, getString(R.string.lock_request_unlock), false)
        // The two MainClickListener modes tell the send button and the unlock request apart; both
        // receive this activity, through which they can reach msgInput and reasonInput.
        reqBtn.setOnClickListener(MainClickListener(this, 1))
        unlockBox.addView(reqBtn)

        // Called once all the fixed views exist; the checklist and message rows are filled in
        // later by the refresh methods.
        ViewFactory.setupTvFocus(layout)
        // bootstrap runs alongside onResume's first draw, which shows the connecting text while
        // LockEngine.deviceDoc is still null; bootstrap's own refreshState then draws the loaded
        // state.
        lifecycleScope.launch { bootstrap(this@MainActivity) }
    }

    override fun onResume() {
        super.onResume()
        // Registered only while resumed, so a paused screen is not redrawn and LockEngine holds no
        // reference to this activity after onPause.
        LockEngine.cleanupActions.add(dataListener)
        // The screen is drawn here, after onCreate and on every return (settings screens too).
        refreshPermissions()
        refreshState()
    }

    override fun onPause() {
        // The removal matches the add in onResume because dataListener is one stored lambda, not a
        // new one created on each call.
        LockEngine.cleanupActions.remove(dataListener)
        super.onPause()
    }

    /** Redraws the checklist: ✓ or ✗ per row, and a button that asks for a missing permission. */
    fun refreshPermissions() {
        // Public, so a call that arrives before onCreate has built the container does nothing
        // instead of throwing UninitializedPropertyAccessException.
        if (!::permContainer.isInitialized) return
        // The list is rebuilt from scratch each time, so rows and buttons from an earlier state
        // never linger.
        permContainer.removeAllViews()
        for (row in permissionRows) {
            // Comparing to true makes anything other than true, including a null result if the
            // check's type allows one, count as not granted.
            val granted = row.granted.invoke() == true
            permContainer.addView(TextView(this).apply {
                text = (if (granted) "\u2713 " else "\u2717 ") + row.title
                textSize = ViewFactory.scaledTextSize(this@MainActivity, 16f)
                setTypeface(null, Typeface.BOLD)
                setTextColor(resources.getColor(if (granted) R.color.success_green else R.color.text_primary))
                setPadding(0, ViewFactory.dpToPx(this@MainActivity, 8), 0, 0)
            })
            permContainer.addView(TextView(this).apply {
                text = row.description
                setTextColor(resources.getColor(R.color.text_secondary))
            })
            // Granted rows get no button, so a request that is already satisfied cannot be started
            // again.
            if (!granted) {
                permContainer.addView(ViewFactory.createButton(this, getString(R.string.main_grant), false).apply {
                    setOnClickListener(ActionClickListener(row, 1))
                })
            }
        }
    }

    /** Redraws pairing, lock state, messages and the unlock request from LockEngine. */
    fun refreshState() {
        // unlockBox is the last view onCreate creates, so once it is initialized every view used
        // below exists; this covers dataListener or bootstrap firing early.
        if (!::unlockBox.isInitialized) return
        val doc = LockEngine.deviceDoc
        // All three are needed: a loaded document, a status of exactly "paired" and a non-blank
        // parentId. A document with status "paired" but an empty parentId counts as unpaired and
        // shows the pairing-code label.
        val paired = doc != null && doc.status == "paired" && !doc.parentId.isNullOrBlank()
        statusView.text = when {
            doc == null -> getString(R.string.main_connecting)
            // A document without childName falls back to a fixed name.
            paired -> getString(R.string.main_paired, doc.childName ?: "B\u00e9")
            else -> getString(R.string.main_pair_code_label)
        }
        // The code is shown only until the parent pairs this device.
        val showCode = doc != null && !paired && !doc.pairingCode.isNullOrEmpty()
        // The text is set even while hidden, and it becomes empty when there is no document or no
        // code.
        codeView.text = doc?.pairingCode.orEmpty()
        codeView.visibility = if (showCode) View.VISIBLE else View.GONE
        codeHint.visibility = if (showCode) View.VISIBLE else View.GONE

        // The lock state comes from LockEngine's own decision rather than a single document field,
        // so a lock caused by a schedule also shows here.
        val locked = LockEngine.shouldBeLocked(LockEngine)
        lockView.text = getString(if (locked) R.string.main_state_locked else R.string.main_state_unlocked)
        // Like pairedBox, the lock text stays hidden until the device is paired; because unlockBox
        // sits inside pairedBox, an unpaired but locked device shows no unlock request.
        lockView.visibility = if (paired) View.VISIBLE else View.GONE
        pairedBox.visibility = if (paired) View.VISIBLE else View.GONE
        unlockBox.visibility = if (locked) View.VISIBLE else View.GONE
        // One unlock request per lock session, as on the lock screen.
        val requested = LockEngine.isUnlockRequestApproved()
        // Once a request counts as made for this session, the button is disabled and dimmed to
        // half opacity but not removed, so its "sent" label stays visible.
        reqBtn.text = getString(if (requested) R.string.lock_request_sent else R.string.lock_request_unlock)
        reqBtn.isEnabled = !requested
        reqBtn.alpha = if (requested) 0.5f else 1f

        msgContainer.removeAllViews()
        // The placeholder is added only for an empty list, in which case the loop below adds
        // nothing.
        if (LockEngine.messages.isEmpty()) {
            msgContainer.addView(TextView(this).apply {
                text = getString(R.string.main_no_messages)
                setTextColor(resources.getColor(R.color.text_secondary))
            })
        }
        for (msg in LockEngine.messages) {
            // Blank text falls back to a label chosen by attachment type: "image" gets the image
            // label, and any other type, including none, gets the file label.
            val content = when {
                msg.content.isNotBlank() -> msg.content
                msg.attachmentType == "image" -> getString(R.string.msg_image_attachment)
                else -> getString(R.string.msg_file_attachment)
            }
            // Unread messages are bold and have a "read" button; a tap on the text opens the message.
            msgContainer.addView(TextView(this).apply {
                text = content
                textSize = ViewFactory.scaledTextSize(this@MainActivity, 15f)
                // A null readAt marks the message as unread; read messages keep the default
                // weight.
                if (msg.readAt == null) setTypeface(null, Typeface.BOLD)
                setTextColor(resources.getColor(R.color.text_primary))
                setPadding(0, ViewFactory.dpToPx(this@MainActivity, 8), 0, ViewFactory.dpToPx(this@MainActivity, 4))
                // The listeners capture the message object rather than its position, so a later
                // rebuild of the list cannot shift which message a view acts on.
                setOnClickListener(MessageClickListener(msg, 1))
            })
            if (msg.readAt == null) {
                msgContainer.addView(ViewFactory.createButton(this, getString(R.string.main_mark_read), false).apply {
                    setOnClickListener(MultiClickListener(4, msg, this@MainActivity))
                })
            }
        }
    }

    private fun sectionTitle(title: String) = TextView(this).apply {
        text = title
        textSize = ViewFactory.scaledTextSize(this@MainActivity, 17f)
        setTypeface(null, Typeface.BOLD)
        setTextColor(resources.getColor(R.color.accent))
        setPadding(0, ViewFactory.dpToPx(this@MainActivity, 20), 0, ViewFactory.dpToPx(this@MainActivity, 4))
    }

    /**
     * Returns true only for PERMISSION_GRANTED, so denied and never-asked permissions both read as
     * false.
     */
    private fun isGranted(permission: String) = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    // The accessibility service is on when Settings lists AppBlockService among the enabled ones.
    private fun isAccessibilityOn(): Boolean {
        // The setting is null when no accessibility service has been enabled, and that counts as
        // off.
        val enabled = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        val service = ComponentName(this, AppBlockService::class.java)
        // The setting is a colon-separated list of flattened component names. Unflattening each
        // entry and comparing ComponentNames matches both the full and the short ".Class" form,
        // which a plain string comparison would not; for example, "pkg/.AppBlockService" and
        // "pkg/pkg.AppBlockService" both equal the service.
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == service }
    }
}
