/*
 * Shows one message, and optionally one image or file attachment, full screen in an activity that
 * asks to appear over the lock screen. Intent extras are copied into fields, and render() then
 * rebuilds the whole view tree from those fields. Attachments are fetched into a cache file whose
 * name is derived from the URL. Image, PDF, previewable document and open-with-another-app paths
 * all share the single downloadJob and reuse a file already on disk. While the activity is in the
 * foreground it keeps LockEngine.messageOpen set, clearing it on finish, destroy, or a pause with
 * the screen still on.
 */
package vn.quavator.quanlymaycon.child

import app.receiver.AppReceiver

import app.monitor.ActionClickListener
import app.monitor.DocumentReader
import app.monitor.LockEngine
import app.monitor.OpenFileAction
import app.monitor.SheetsContent
import app.monitor.TextContent
import app.monitor.ViewFactory
import app.monitor.XlsxSheet
import app.monitor.ZoomImageView

import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import vn.quavator.quanlymaycon.R

/**
 * Hiển thị thông điệp cha mẹ gửi cho con trên toàn màn hình,
 * nằm TRÊN màn lock. Hỗ trợ hiển thị ảnh đính kèm.
 */
class MessageActivity : AppCompatActivity() {

    /**
     * Only the first 8 characters appear in log lines, through logEvent and the wake log in
     * onCreate.
     */
    @JvmField var messageId = ""
    private var content = ""
    /**
     * Only "image" and "file" produce an attachment section in render(); any other value, or null,
     * adds nothing.
     */
    private var attachmentType: String? = null
    private var attachmentUrl: String? = null
    @JvmField var attachmentName: String? = null
    /**
     * -1 is the default when the extra is absent; render() omits the size label for any value of
     * zero or less.
     */
    private var attachmentSize: Long = -1
    /**
     * Shared by every loader, which cancels the previous job before starting its own, so at most
     * one download or render started here runs at a time.
     */
    private var downloadJob: Job? = null
    /**
     * Kept so render() and onDestroy can dismiss the dialog. It is cleared by its own dismiss
     * listener.
     */
    private var fullscreenDialog: Dialog? = null

    // While false, onPause clears the open flag only if the screen is still on.
    private var pausedByUser = false

    private val screenReceiver = AppReceiver(this, 3)

    /**
     * Tags the line with a shortened id, e.g. "abcdef1234" logs as "id=abcdef12" and an empty id
     * as "id=?". runCatching keeps a logging failure from ever reaching the UI code that calls
     * this.
     */
    fun logEvent(message: String) {
        val shortId = (messageId.take(8)).ifEmpty { "?" }
        runCatching {
            LockEngine.repository.log(
                "lock_gate",
                "msg: $message id=$shortId",
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A TV keeps the orientation the system chooses; every other device is locked to portrait.
        val uiMode = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        requestedOrientation = if (uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // These window flags let the message appear over the keyguard instead of waiting for the
        // user to unlock.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        // Fields must be filled before the wake log and render(), since both read them.
        readIntentExtras(intent)

        runCatching {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            Log.i("QLMC_WAKE", "MessageActivity.onCreate screenInteractive=${pm.isInteractive} id=${messageId.take(8)}")
        }

        // The receiver listens only for screen on/off. Registration is wrapped so a failure leaves
        // the message still shown.
        runCatching {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
            }
            // On API 33 and above, the receiver is registered as not exported; older versions use
            // the plain call.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(screenReceiver, filter)
            }
        }

        // render() runs last, after the receiver is in place.
        logEvent("onCreate")
        render()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent() calls return the new message rather than the one that
        // created the activity.
        setIntent(intent)
        readIntentExtras(intent)
        logEvent("onNewIntent")
        // The new extras replace every field, and render() discards the previous layout.
        render()
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume, so returning from a screen-off pause marks the message as open
        // again.
        LockEngine.messageOpen = true
    }

    override fun onPause() {
        // A finishing activity always clears the flag. Otherwise the flag is cleared only when the
        // screen is still interactive, so a pause caused by the screen turning off leaves it set.
        if (isFinishing) {
            LockEngine.messageOpen = false
        } else if (!pausedByUser) {
            val powerManager = getSystemService(Context.POWER_SERVICE) as? PowerManager
            val interactive = powerManager?.isInteractive == true
            if (interactive) {
                LockEngine.messageOpen = false
            }
        }
        super.onPause()
    }

    override fun onDestroy() {
        // Cleared unconditionally here as well, since a destroy is not always preceded by a pause
        // with isFinishing true.
        LockEngine.messageOpen = false
        logEvent("onDestroy")
        // unregisterReceiver throws for a receiver that is not registered, which happens if
        // registration failed in onCreate; runCatching absorbs that.
        runCatching { unregisterReceiver(screenReceiver) }
        // lifecycleScope is also cancelled on destroy. Cancelling here still stops a pending UI
        // update before the views go away.
        downloadJob?.cancel()
        fullscreenDialog?.dismiss()
        super.onDestroy()
    }

    private fun readIntentExtras(intent: Intent) {
        // Missing string extras become "" for the id and text, and null for the attachment fields.
        messageId = intent.getStringExtra("messageId") ?: ""
        content = intent.getStringExtra("content") ?: ""
        attachmentType = intent.getStringExtra("attachmentType")
        attachmentUrl = intent.getStringExtra("attachmentUrl")
        attachmentName = intent.getStringExtra("attachmentName")
        attachmentSize = intent.getLongExtra("attachmentSize", -1)
    }

    /**
     * Gives a stable path for the current attachment URL and also creates the attachments
     * directory as a side effect. It returns null only when there is no URL.
     */
    private fun getCachedFile(): File? {
        val url = attachmentUrl ?: return null
        val attachmentsDir = File(cacheDir, "attachments").apply { if (!exists()) mkdirs() }
        val md = MessageDigest.getInstance("SHA-256")
        // The first 16 hex characters, i.e. the first 8 bytes of the SHA-256 digest, so the same
        // URL always maps to the same file and different URLs rarely collide.
        val hash = md.digest(url.toByteArray()).joinToString("") { "%02x".format(it) }.substring(0, 16)
        val rawName = attachmentName ?: "file"
        // Runs of other characters collapse to one underscore, e.g. "my report (1).pdf" becomes
        // "my_report_1_.pdf". takeLast keeps the end, so a long name still ends in its extension.
        val safeName = Regex("[^A-Za-z0-9._-]+").replace(rawName, "_").takeLast(80)
        // A name that sanitises to blank falls back to "file", so the result is never just the
        // hash and an underscore.
        val fileName = "${hash}_" + (safeName.ifBlank { "file" })
        return File(attachmentsDir, fileName)
    }

    /**
     * Returns true only when a non-empty HTTP 200 body has been fully written and moved into
     * targetFile. Every other outcome, including any exception, returns false.
     */
    private fun downloadToFile(targetFile: File): Boolean {
        val urlStr = attachmentUrl ?: return false
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 30000
                instanceFollowRedirects = true
            }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return false
            // The body goes to a sibling .tmp file first. Callers treat an existing targetFile as
            // already downloaded, so a partly written file must never appear under that name.
            val tmpFile = File(targetFile.parentFile, "${targetFile.name}.tmp")
            connection.inputStream.use { input ->
                FileOutputStream(tmpFile).use { input.copyTo(it) }
            }
            // A zero-length body counts as a failure, so an empty file is never cached and retried
            // later as if it were valid.
            if (tmpFile.length() <= 0) {
                tmpFile.delete()
                return false
            }
            if (targetFile.exists()) targetFile.delete()
            return tmpFile.renameTo(targetFile)
        } catch (e: Exception) {
            return false
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Loads the image attachment into iv and shows status text in tv. btnViewFull is the retry
     * button built in render(), shown again after any failure so the user can call this once more.
     */
    fun showImageAttachment(tv: TextView, iv: ImageView, tvSize: TextView, btnViewFull: Button) {
        val cachedFile = getCachedFile()
        // Without a URL there is nothing to fetch, so the failure message and retry button show at
        // once.
        if (cachedFile == null) {
            tv.visibility = View.VISIBLE
            tv.text = getString(R.string.cannot_download)
            btnViewFull.visibility = View.VISIBLE
            return
        }

        tv.visibility = View.VISIBLE
        tv.text = getString(R.string.loading)
        iv.visibility = View.GONE
        tvSize.visibility = View.GONE
        btnViewFull.visibility = View.GONE

        downloadJob?.cancel()
        // Download and decode run on IO. Switching to Main before touching views is where a
        // cancelled job stops without applying its result.
        downloadJob = lifecycleScope.launch(Dispatchers.IO) {
            if (!cachedFile.exists()) downloadToFile(cachedFile)
            // A failed download leaves no file, so bmp is null either because the download failed
            // or because the file could not be decoded.
            val bmp = if (cachedFile.exists()) decodeScaledBitmap(cachedFile) else null
            withContext(Dispatchers.Main) {
                if (bmp == null) {
                    tv.text = getString(R.string.cannot_download)
                    btnViewFull.visibility = View.VISIBLE
                } else {
                    tv.visibility = View.GONE
                    iv.visibility = View.VISIBLE
                    iv.setImageBitmap(bmp)
                    // The same bitmap is reused for the fullscreen view, so it is not decoded
                    // again.
                    iv.setOnClickListener { showFullscreen(bmp, iv) }
                }
            }
        }
    }

    /**
     * The first pass reads only the dimensions. The second decodes with the smallest power-of-two
     * sample size that brings both sides to 1600 px or less.
     */
    private fun decodeScaledBitmap(file: File): Bitmap? {
        val maxPx = 1600
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, opts)
        val (w, h) = opts.outWidth to opts.outHeight
        // Zero or negative bounds mean the file is not a decodable image, so decoding is skipped.
        if (w <= 0 || h <= 0) return null
        var sample = 1
        // Example: 4000x3000 tries 1 (4000 > 1600), then 2 (2000 > 1600), then stops at 4, giving
        // about 1000x750.
        while (w / sample > maxPx || h / sample > maxPx) sample *= 2
        val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeFile(file.absolutePath, decodeOpts)
    }

    /**
     * Opens a black fullscreen dialog with a zoomable copy of the bitmap. A single tap closes it.
     * If building or showing it throws, the inline image parentIv is made taller instead.
     */
    fun showFullscreen(bitmap: Bitmap, parentIv: ImageView) {
        logEvent("showFullscreen called")

        try {
            val dialogTheme = android.R.style.Theme_Black_NoTitleBar_Fullscreen
            val dialog = Dialog(this, dialogTheme)
            val zoomIv = ZoomImageView(this).apply {
                setImageBitmap(bitmap)
                setBackgroundColor(Color.BLACK)
                setOnSingleTap { dialog.dismiss() }
            }

            // A TV has no touch gestures, so it gets a row of zoom, reset and close buttons under
            // the image.
            if (ViewFactory.isTv(this)) {
                zoomIv.isFocusable = true
                val navBar = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setBackgroundColor(Color.BLACK)
                    setPadding(
                        ViewFactory.dpToPx(this@MessageActivity, 8),
                        ViewFactory.dpToPx(this@MessageActivity, 8),
                        ViewFactory.dpToPx(this@MessageActivity, 8),
                        ViewFactory.dpToPx(this@MessageActivity, 8),
                    )
                    addView(createButton(getString(R.string.zoom_in)) { zoomIv.zoomBy(1.4f) })
                    // The zoom-out factor is the reciprocal of the zoom-in factor, so one press of
                    // each leaves the scale as it was.
                    addView(createButton(getString(R.string.zoom_out)) { zoomIv.zoomBy(1f / 1.4f) })
                    addView(createButton(getString(R.string.zoom_reset)) { zoomIv.fitToView() })
                    addView(createButton(getString(R.string.close_full_screen)) { dialog.dismiss() })
                }
                dialog.setContentView(LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setBackgroundColor(Color.BLACK)
                    setLayoutParams(android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    ))
                    // Height 0 with weight 1 gives the image all the height left over after the
                    // button row.
                    addView(zoomIv, android.widget.LinearLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        1f,
                    ))
                    addView(navBar)
                })
                ViewFactory.setupTvFocus(navBar)
            } else {
                dialog.setContentView(zoomIv)
            }

            // The dialog has its own window, so it needs the same lock-screen flags as the
            // activity or it would be hidden behind the keyguard.
            dialog.window?.addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            )
            // The identity check stops an older dialog, dismissed late, from clearing the
            // reference to a newer one.
            dialog.setOnDismissListener { if (fullscreenDialog === dialog) fullscreenDialog = null }
            fullscreenDialog = dialog
            dialog.show()
            logEvent("dialog shown")
        } catch (e: Exception) {
            logEvent("showFullscreen FAILED ${e.javaClass.simpleName}")
            runCatching {
                val lp = parentIv.layoutParams
                // The fallback sets the inline image to 640 dp, twice the 320 dp it is given in
                // render().
                lp?.height = (640 * resources.displayMetrics.density).toInt()
                parentIv.layoutParams = lp
                parentIv.requestLayout()
            }
        }
    }

    // ── Interactive PDF viewer & generic-document preview ──────────

    private fun loadPdfPreview(tv: TextView, btnOpenPdf: Button, pdfRenderContainer: LinearLayout) {
        // Pages already added mean the PDF was rendered, so further taps do nothing. After a
        // failure the container stays empty and a tap tries again.
        if (pdfRenderContainer.childCount > 0) return
        val cachedFile = getCachedFile() ?: return
        btnOpenPdf.text = getString(R.string.rendering_pdf)
        btnOpenPdf.isEnabled = false
        tv.visibility = View.VISIBLE
        tv.text = getString(R.string.loading)

        downloadJob?.cancel()
        downloadJob = lifecycleScope.launch(Dispatchers.IO) {
            if (!cachedFile.exists()) {
                downloadToFile(cachedFile)
            }
            // All pages are rendered before any are shown, and every page bitmap stays in memory
            // while it is displayed.
            val pages = if (cachedFile.exists()) renderPdfPages(cachedFile) else null

            withContext(Dispatchers.Main) {
                // The button is re-enabled whether or not rendering worked, but its label stays
                // the one set above.
                btnOpenPdf.isEnabled = true
                if (pages.isNullOrEmpty()) {
                    tv.text = getString(R.string.cannot_download)
                    return@withContext
                }
                tv.visibility = View.GONE
                for (bmp in pages) {
                    val iv = ImageView(this@MessageActivity).apply {
                        setImageBitmap(bmp)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        adjustViewBounds = true
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        // Each page opens fullscreen on its own. Its own ImageView is the fallback
                        // target if the dialog fails.
                        setOnClickListener { showFullscreen(bmp, this) }
                    }
                    pdfRenderContainer.addView(iv)
                }
            }
        }
    }

    /**
     * Renders every page at 1080 px wide, keeping each page's aspect ratio. Returns null for an
     * empty document, an unsized page or any exception, so callers see a single failure case.
     */
    private fun renderPdfPages(file: File): ArrayList<Bitmap>? {
        val renderWidthPx = 1080
        var descriptor: ParcelFileDescriptor? = null
        var renderer: PdfRenderer? = null
        return try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            renderer = PdfRenderer(descriptor)
            val pageCount = renderer.pageCount
            if (pageCount <= 0) return null
            val pages = ArrayList<Bitmap>(pageCount)
            for (i in 0 until pageCount) {
                val page = renderer.openPage(i)
                try {
                    // A page without a size makes the whole document unreadable.
                    if (page.width <= 0 || page.height <= 0) return null
                    // Example: a 612x792 page gives 1080 / 612 × 792 ≈ 1397.6, truncated to 1397
                    // px high. Very wide pages are kept at least 1 px high.
                    val renderHeightPx = ((renderWidthPx.toFloat() / page.width) * page.height).toInt()
                        .coerceAtLeast(1)
                    val bitmap = Bitmap.createBitmap(renderWidthPx, renderHeightPx, Bitmap.Config.ARGB_8888)
                    // The bitmap starts transparent, so it is filled with white first. Otherwise
                    // blank areas of the page would show the screen background.
                    bitmap.eraseColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    pages.add(bitmap)
                } finally {
                    // PdfRenderer allows only one open page at a time, so each page is closed
                    // before the next openPage call, even when returning early.
                    page.close()
                }
            }
            pages
        } catch (_: Exception) {
            null
        } finally {
            // The renderer is closed before the descriptor it reads from. Each close is wrapped so
            // one failure does not skip the other.
            runCatching { renderer?.close() }
            runCatching { descriptor?.close() }
        }
    }

    /**
     * Like loadPdfPreview but for documents DocumentReader can parse. Paragraphs of a TextContent
     * become text views, and a SheetsContent goes to showSheets. The childCount guard again makes
     * a successful preview load only once.
     */
    fun loadFilePreview(tv: TextView, btnOpen: Button, container: LinearLayout, smallInfo: TextView) {
        if (container.childCount > 0) return
        val cachedFile = getCachedFile() ?: return

        btnOpen.text = getString(R.string.rendering_pdf)
        btnOpen.isEnabled = false
        tv.visibility = View.VISIBLE
        tv.text = getString(R.string.loading)

        downloadJob?.cancel()
        downloadJob = lifecycleScope.launch(Dispatchers.IO) {
            if (!cachedFile.exists()) {
                downloadToFile(cachedFile)
            }
            // DocumentReader gives the text or the sheets of the file. A read failure is reported the
            // same way as a failed download.
            val ext = attachmentName?.substringAfterLast('.', "")?.lowercase() ?: ""
            val fileText = if (cachedFile.exists()) runCatching { DocumentReader.read(cachedFile, ext) }.getOrNull() else null

            withContext(Dispatchers.Main) {
                btnOpen.isEnabled = true
                if (fileText == null) {
                    tv.text = getString(R.string.cannot_download)
                    return@withContext
                }
                tv.visibility = View.GONE
                // A result that is neither TextContent nor SheetsContent hides the status text and
                // adds nothing.
                val paragraphs = if (fileText is TextContent) fileText.paragraphs else emptyList<Any?>()
                for (paragraph in paragraphs) container.addView(TextView(this@MessageActivity).apply {
                    text = paragraph as String
                    textSize = 13f
                })
                if (fileText is SheetsContent) showSheets(container, fileText)
            }
        }
    }

    // OpenFileAction opens the cached file through the file provider, or turns the button into a
    // retry when the download failed.
    fun openFile(tv: TextView, btnOpen: Button) {
        // A missing URL returns before the button is disabled, so nothing changes on screen.
        val cachedFile = getCachedFile() ?: return
        btnOpen.isEnabled = false
        tv.visibility = View.VISIBLE
        tv.text = getString(R.string.loading)

        downloadJob?.cancel()
        downloadJob = lifecycleScope.launch(Dispatchers.IO) {
            val success = Ref.BooleanRef()
            // An existing cache file short-circuits the download. The result is passed through a
            // BooleanRef because OpenFileAction takes the flag in that form.
            success.element = cachedFile.exists() || downloadToFile(cachedFile)
            withContext(Dispatchers.Main) {
                OpenFileAction(this@MessageActivity, btnOpen, success, cachedFile, tv, null).invokeSuspend(Unit)
            }
        }
    }

    // Each sheet shows its name, then its rows as a grid that scrolls sideways when it is wider than
    // the screen.
    private fun showSheets(container: LinearLayout, content: SheetsContent) {
        // Each sheet and each row is cast to its expected type here, so content of any other shape
        // fails at this point.
        for (sheet in content.sheets) {
            sheet as XlsxSheet
            container.addView(TextView(this).apply {
                text = sheet.name
                textSize = 15f
                setTypeface(null, Typeface.BOLD)
                setTextColor(resources.getColor(R.color.text_primary))
            })
            val table = TableLayout(this)
            for (row in sheet.rows) {
                table.addView(TableRow(this).apply {
                    for (cell in row as List<*>) addView(TextView(this@MessageActivity).apply {
                        text = cell as String
                        textSize = 13f
                        val pad = ViewFactory.dpToPx(this@MessageActivity, 4)
                        setPadding(pad, pad, pad, pad)
                    })
                })
            }
            // The table sits inside a HorizontalScrollView, so wide sheets scroll instead of being
            // squeezed; the ScrollView built in render() scrolls vertically.
            container.addView(HorizontalScrollView(this).apply { addView(table) })
        }
    }

    /**
     * Buttons for the TV navigation row. Zero width with weight 1 splits the row equally, e.g.
     * four buttons each take a quarter, minus 4 dp margins on each side.
     */
    private fun createButton(text: String, action: () -> Unit): Button {
        return ViewFactory.createButton(this, text, true).apply {
            setOnClickListener { action() }
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewFactory.dpToPx(this@MessageActivity, 52),
                1f
            ).apply {
                leftMargin = ViewFactory.dpToPx(this@MessageActivity, 4)
                rightMargin = ViewFactory.dpToPx(this@MessageActivity, 4)
            }
        }
    }

    /**
     * Replaces the whole content view from the current fields. Any running job and open dialog
     * belong to the discarded views, so both are stopped first.
     */
    private fun render() {
        logEvent("render")
        downloadJob?.cancel()
        fullscreenDialog?.dismiss()
        val layout = ViewFactory.createVerticalLayout(this)
        setContentView(ScrollView(this).apply { addView(layout) })

        layout.addView(TextView(this).apply {
            text = "💬 ${getString(R.string.message_from_parent)}"
            textSize = ViewFactory.scaledTextSize(this@MessageActivity, 22f)
            setTypeface(null, Typeface.BOLD)
            setTextColor(resources.getColor(R.color.accent))
            gravity = Gravity.CENTER
        })

        // Blank message text adds no view, leaving only the header, any attachment and the
        // buttons.
        if (!content.isBlank()) {
            layout.addView(TextView(this).apply {
                text = content
                textSize = ViewFactory.scaledTextSize(this@MessageActivity, 24f)
                setTypeface(null, Typeface.BOLD)
                setTextColor(resources.getColor(R.color.text_primary))
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = ViewFactory.dpToPx(this@MessageActivity, 24); bottomMargin = ViewFactory.dpToPx(this@MessageActivity, 24) }
            })
        }

        // An attachment needs both a type and a non-blank URL; with either missing, the section is
        // left out.
        attachmentType?.let { type ->
            if (attachmentUrl.isNullOrBlank()) return@let

            when (type) {
                "image" -> {
                    val container = LinearLayout(this).apply {
                        orientation = LinearLayout.VERTICAL
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        val pad = ViewFactory.dpToPx(this@MessageActivity, 16)
                        setPadding(pad, pad, pad, pad)
                    }

                    val tvLoading = TextView(this).apply {
                        text = getString(R.string.loading)
                        textSize = 15f
                        setTextColor(resources.getColor(R.color.text_hint))
                        gravity = Gravity.CENTER
                    }
                    container.addView(tvLoading)

                    // Hidden until a bitmap arrives, at a fixed 320 dp height that
                    // showFullscreen's fallback can enlarge.
                    val iv = ImageView(this).apply {
                        visibility = View.GONE
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        adjustViewBounds = true
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            (320 * resources.displayMetrics.density).toInt()
                        )
                    }
                    container.addView(iv)

                    val tvSize = TextView(this).apply {
                        text = getString(R.string.download_size_warning)
                        textSize = 13f
                        setTextColor(resources.getColor(R.color.text_hint))
                        gravity = Gravity.CENTER
                        visibility = View.GONE
                    }
                    container.addView(tvSize)

                    val btnViewFull = Button(this).apply {
                        text = getString(R.string.btn_retry)
                        visibility = View.GONE
                    }
                    btnViewFull.setOnClickListener { showImageAttachment(tvLoading, iv, tvSize, btnViewFull) }
                    container.addView(btnViewFull)

                    // The first load starts at once. The retry button repeats the same call with
                    // the same views.
                    showImageAttachment(tvLoading, iv, tvSize, btnViewFull)
                    layout.addView(container)
                }
                "file" -> {
                    val container = ViewFactory.createVerticalLayout(this)

                    // Uses 1024-based units with one decimal, e.g. 500 gives "500 B", 1536 gives
                    // "1.5 KB" and 3145728 gives "3.0 MB". The string formatting follows the
                    // device's default locale.
                    val sizeLabel = if (attachmentSize > 0) {
                        val sizeStr = when {
                            attachmentSize < 1024 -> "$attachmentSize B"
                            attachmentSize < 1024 * 1024 -> "%.1f KB".format(attachmentSize / 1024.0)
                            else -> "%.1f MB".format(attachmentSize / (1024.0 * 1024.0))
                        }
                        " · $sizeStr"
                    } else ""
                    val fileNameTv = TextView(this).apply {
                        text = "📎 ${attachmentName ?: getString(R.string.attachment_file)}$sizeLabel"
                        textSize = 17f
                        setTextColor(resources.getColor(R.color.text_primary))
                        gravity = Gravity.CENTER
                    }

                    val tvStatus = TextView(this).apply {
                        text = ""
                        textSize = 14f
                        setTextColor(resources.getColor(R.color.text_hint))
                        gravity = Gravity.CENTER
                        visibility = View.GONE
                    }
                    val btnOpen = Button(this).apply {
                        text = getString(R.string.rendering_pdf)
                    }

                    val pdfRenderContainer = ViewFactory.createVerticalLayout(this).apply {
                        visibility = View.GONE
                    }
                    val smallInfo = TextView(this).apply {
                        text = getString(R.string.file_size_limit_10k)
                        textSize = 13f
                        setTextColor(resources.getColor(R.color.text_hint))
                        gravity = Gravity.CENTER
                        visibility = View.GONE
                    }
                    val contentContainer = ViewFactory.createVerticalLayout(this).apply {
                        visibility = View.GONE
                    }

                    // PDFs are chosen by file name only, not by content, and take precedence over
                    // the DocumentReader preview.
                    val isPdf = type == "file" &&
                        attachmentName?.endsWith(".pdf", ignoreCase = true) == true

                    // Extensions that can be previewed via DocumentReader.
                    val previewableExts = DocumentReader.supportedExtensions
                    var isPreviewable = false
                    if (type == "file") {
                        val ext = attachmentName?.let { it.substringAfterLast('.', "").lowercase() }
                        // With no attachment name the extension is null, so the file counts as not
                        // previewable.
                        isPreviewable = ext in previewableExts
                    }

                    // The file name and the button do the same thing, so the user can tap either
                    // to reveal and load the preview.
                    if (isPdf) {
                        fileNameTv.setOnClickListener {
                            pdfRenderContainer.visibility = View.VISIBLE
                            smallInfo.visibility = View.VISIBLE
                            loadPdfPreview(tvStatus, btnOpen, pdfRenderContainer)
                        }
                        btnOpen.setOnClickListener {
                            pdfRenderContainer.visibility = View.VISIBLE
                            smallInfo.visibility = View.VISIBLE
                            loadPdfPreview(tvStatus, btnOpen, pdfRenderContainer)
                        }
                    } else if (type == "file" && isPreviewable) {
                        fileNameTv.setOnClickListener {
                            contentContainer.visibility = View.VISIBLE
                            loadFilePreview(tvStatus, btnOpen, contentContainer, tvStatus)
                        }
                        btnOpen.setOnClickListener {
                            contentContainer.visibility = View.VISIBLE
                            loadFilePreview(tvStatus, btnOpen, contentContainer, tvStatus)
                        }
                    } else {
                        // Other files are downloaded, then handed to whatever app opens their type.
                        btnOpen.setOnClickListener { openFile(tvStatus, btnOpen) }
                    }

                    // The order here fixes the on-screen order: name, status, PDF pages, size
                    // note, document content, then the button.
                    container.addView(fileNameTv)
                    container.addView(tvStatus)
                    container.addView(pdfRenderContainer)
                    container.addView(smallInfo)
                    container.addView(contentContainer)
                    container.addView(btnOpen)
                    layout.addView(container)
                }
                else -> {}
            }
        }

        layout.addView(ViewFactory.createButton(this, getString(R.string.main_mark_read), false).apply {
            // The listener's behaviour lives in ActionClickListener, which receives this activity.
            setOnClickListener(ActionClickListener(this@MessageActivity, 2))
        })
        layout.addView(ViewFactory.createButton(this, getString(R.string.close), true).apply {
            // finish() leads onPause to clear LockEngine.messageOpen through its isFinishing
            // branch.
            setOnClickListener { finish() }
        })

        // Focus is set up only after every view has been added, so every button built above is
        // included.
        ViewFactory.setupTvFocus(layout)
    }

}
