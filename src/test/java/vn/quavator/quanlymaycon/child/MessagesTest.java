/*
 * Exercises messages in both directions. Tests write message and device documents to Firestore;
 * CommandService's listener opens MessageActivity, whose views are inspected and clicked by their
 * visible text. Attachments are fetched over HTTP from a loopback HttpServer started once per
 * class. serve() maps a path to bytes in the static served table and returns its URL, and a null
 * body makes that path answer 404, which drives the failure and retry cases. GraphicsMode NATIVE
 * gives real bitmap decoding and drawing, so page heights and the zoom matrix can be measured;
 * TwoPagePdf and PdfPage replace PdfRenderer for the one test that configures them.
 */
package vn.quavator.quanlymaycon.child;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.*;
import android.os.*;
import android.view.*;
import android.widget.*;
import app.monitor.ZoomImageView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.*;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.net.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;
import java.util.zip.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Jobs 14-18: the parent writes to the Firestore stand-in; attachments come from a loopback HTTP server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesTest {
    /**
     * Path to response body for the loopback server. It is static because the server is shared by
     * all tests, and entries stay until a later serve() replaces or removes them.
     */
    private static final Map<String, byte[]> served = new HashMap<>();
    private static HttpServer server;
    private final Context app = RuntimeEnvironment.getApplication();
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    private ServiceController<CommandService> service;
    private MessageActivity shown;
    private String uid;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back in serve().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            byte[] body = served.get(ex.getRequestURI().getPath());
            // A length of -1 tells HttpServer no body follows, which is what the 404 case needs.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @Before
    public void pairAndStartService() {
        // Anonymous sign-in gives the uid used as the device document id and the messages'
        // deviceId.
        FirebaseAuth.getInstance().signInAnonymously();
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Starts paired and unlocked, with no timed unlock and messages allowed while locked.
        device("status", "paired", "parentId", "p1", "childName", "An", "locked", false, "unlockedUntilMs", 0L, "allowMsgLocked", true);
        service = Robolectric.buildService(CommandService.class).create().startCommand(0, 1);
        await(() -> !service.get().listeners.isEmpty());
    }

    @After
    public void stopService() {
        service.destroy();
    }

    @Test
    public void parentMessageOpensByItself() {
        assertTrue(texts(receive("content", "Ve an com")).contains("Ve an com"));
    }

    @Test
    public void imageOpensInZoomableFullView() throws Exception {
        // The full view first fits the image to the view's width, which is the baseline for every
        // zoom check.
        ZoomImageView zoom = fullImage();
        float fit = zoom.getWidth();
        assertEquals(fit, shown(zoom).width(), 1f);
        // A double tap zooms in 2.5 times, a tap while zoomed fits the image again, the next tap closes.
        tap(zoom, 100);
        tap(zoom, 1000);
        assertEquals(2.5f * fit, shown(zoom).width(), 1f);
        tap(zoom, 1000);
        assertEquals(fit, shown(zoom).width(), 1f);
        tap(zoom, 1000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tvButtonsZoomBetweenOneAndFourTimesAndKeysPanInsideTheImage() throws Exception {
        // In television mode the full view shows zoom buttons and takes D-pad keys.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        ZoomImageView zoom = fullImage();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        float fit = shown(zoom).width();
        // Five zoom-in clicks stop at 4x. Twenty D-pad left presses pan only as far as the image's
        // left edge, 0.
        for (int i = 0; i < 5; i++) click(dialog, R.string.zoom_in);
        assertEquals(4 * fit, shown(zoom).width(), 1f);
        for (int i = 0; i < 20; i++) zoom.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(0, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(0f, shown(zoom).left, 1f);
        click(dialog, R.string.zoom_out);
        // One zoom-out divides by 1.4, so 4x becomes about 2.86x.
        assertEquals(4 * fit / 1.4f, shown(zoom).width(), 1f);
        click(dialog, R.string.zoom_reset);
        assertEquals(fit, shown(zoom).width(), 1f);
    }

    @Test
    public void docxAttachmentIsPreviewed() throws Exception {
        // Two paragraphs, the second split into runs "Trang " and "2": runs are expected to join
        // and paragraphs to become separate lines.
        String xml = "<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>"
                + "<w:p><w:r><w:t>Bai tap</w:t></w:r></w:p><w:p><w:r><w:t>Trang </w:t></w:r><w:r><w:t>2</w:t></w:r></w:p>"
                + "</w:body></w:document>";
        View screen = receive("attachmentType", "file", "attachmentName", "bai.docx", "attachmentUrl", serve("/bai.docx", zip("word/document.xml", xml)));
        // The attachment is opened by clicking the view labelled R.string.rendering_pdf, here and
        // in the tests below.
        click(screen, R.string.rendering_pdf);
        await(() -> texts(screen).contains("Bai tap\nTrang 2\n"));
        // A long text file shows only its first 10 000 characters.
        View text = receive("attachmentType", "file", "attachmentName", "dai.txt", "attachmentUrl", serve("/dai.txt", "a".repeat(12_000).getBytes()));
        click(text, R.string.rendering_pdf);
        await(() -> texts(text).contains("a".repeat(10_000) + "\n"));
        assertFalse(texts(text).contains("a".repeat(10_001)));
    }

    @Test
    public void xlsxShowsSheets() throws Exception {
        String ns = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"";
        byte[] xlsx = zip("xl/workbook.xml", "<workbook " + ns + " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">"
                        + "<sheets><sheet name=\"Diem\" r:id=\"rId1\"/></sheets></workbook>",
                "xl/_rels/workbook.xml.rels", "<Relationships><Relationship Id=\"rId1\" Target=\"worksheets/s1.xml\"/></Relationships>",
                "xl/sharedStrings.xml", "<sst " + ns + "><si><t>Toan</t></si></sst>",
                "xl/worksheets/s1.xml", "<worksheet " + ns + "><sheetData><row><c r=\"A1\" t=\"s\"><v>0</v></c>"
                        + "<c r=\"C1\"><v>9.5</v></c></row></sheetData></worksheet>");
        // A1 holds shared string 0 ("Toan"), C1 holds 9.5 and B1 is absent. The rels file maps
        // rId1 to worksheets/s1.xml under xl/. The expected text puts the sheet name first, then
        // one line per cell.
        View sheet = receive("attachmentType", "file", "attachmentName", "diem.xlsx", "attachmentUrl", serve("/diem.xlsx", xlsx));
        click(sheet, R.string.rendering_pdf);
        // The empty B1 keeps its column.
        await(() -> texts(sheet).contains("Diem\nToan\n\n9.5\n"));
    }

    @Test
    public void otherFilesAreDownloadedThenOpenedInAnotherApp() throws Exception {
        // A null body makes the server answer 404, so the first open shows msg_file_load_failed
        // and a retry button.
        View screen = receive("attachmentType", "file", "attachmentName", "x.zip", "attachmentUrl", serve("/x.zip", null));
        click(screen, R.string.rendering_pdf);
        await(() -> texts(screen).contains(app.getString(R.string.msg_file_load_failed)));
        serve("/x.zip", new byte[] {1, 2});
        click(screen, R.string.btn_retry);
        // After the retry the file is downloaded and handed to another app: a VIEW intent with the
        // zip type, read permission granted, and a content URI whose bytes match the served ones.
        Intent view = await(() -> shadowOf(shown).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/zip", view.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertArrayEquals(new byte[] {1, 2}, app.getContentResolver().openInputStream(view.getData()).readAllBytes());
        // With no app for the type, the child is told so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric throws when no activity resolves an intent, so the
        // app's msg_no_app_open toast is the expected result.
        click(receive("attachmentType", "file", "attachmentName", "y.zip", "attachmentUrl", serve("/y.zip", new byte[] {3})), R.string.rendering_pdf);
        assertEquals(app.getString(R.string.msg_no_app_open), await(ShadowToast::getTextOfLatestToast));
    }

    @Test
    @Config(shadows = {TwoPagePdf.class, PdfPage.class})
    public void pdfPagesAreShownAndAFailedImageDownloadCanBeRetried() throws Exception {
        // The body is only a header, because the PdfRenderer shadows ignore the file's contents.
        View screen = receive("attachmentType", "file", "attachmentName", "de.pdf", "attachmentUrl", serve("/de.pdf", "%PDF".getBytes()));
        click(screen, R.string.rendering_pdf);
        // Returns the list only once both pages are visible; null keeps await polling.
        List<ImageView> pages = await(() -> collect(screen, ImageView.class, new ArrayList<>()).size() == 2
                ? collect(screen, ImageView.class, new ArrayList<>()) : null);
        // Pages are drawn 1080 px wide: a 200x300 page is 1620 px tall.
        assertEquals(1620, ((BitmapDrawable) pages.get(0).getDrawable()).getBitmap().getHeight());
        // Tapping a page opens it in a dialog.
        pages.get(1).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A failed image download shows cannot_download. Serving the PNG and retrying must show
        // the image.
        View image = receive("attachmentType", "image", "attachmentName", "b.png", "attachmentUrl", serve("/b.png", null));
        await(() -> texts(image).contains(app.getString(R.string.cannot_download)));
        serve("/b.png", png());
        click(image, R.string.btn_retry);
        await(() -> collect(image, ImageView.class, new ArrayList<>()).size() == 1);
    }

    @Test
    public void closeLeavesMessageUnreadAndReadButtonMarksIt() {
        // Closing must leave readAt unset. Marking read writes a readAt timestamp and readBy equal
        // to the device's childName, toasts, and finishes the screen.
        click(receive("content", "Ngu som"), R.string.close);
        assertTrue(shown.isFinishing());
        assertNull(db.collection("messages").document(shown.messageId).get().getResult().get("readAt"));
        click(receive("content", "Ngu som"), R.string.main_mark_read);
        DocumentSnapshot doc = db.collection("messages").document(shown.messageId).get().getResult();
        assertNotNull(doc.getTimestamp("readAt"));
        assertEquals("An", doc.getString("readBy"));
        assertEquals(app.getString(R.string.msg_marked_read), ShadowToast.getTextOfLatestToast());
        assertTrue(shown.isFinishing());
    }

    @Test
    public void childWritesToParent() {
        MainActivity main = mainScreenOnline();
        // The sent document must carry this device's uid and parent p1, and the input must be
        // cleared.
        send(main, "Con ve roi", R.string.main_msg_sent);
        DocumentSnapshot sent = db.collection("childMessages").whereEqualTo("content", "Con ve roi").get().getResult().getDocuments().get(0);
        assertEquals(uid, sent.getString("deviceId"));
        assertEquals("p1", sent.getString("parentId"));
        assertEquals("", main.msgInput.getText().toString());
    }

    @Test
    public void whileLockedOneMessageIfAllowedAndNoneOffline() {
        MainActivity main = mainScreenOnline();
        // While locked, a message needs allowMsgLocked and only one is allowed; the count is kept
        // in messagesSentInLock on the device document.
        device("locked", true, "allowMsgLocked", false);
        send(main, "a", R.string.main_msg_disabled);
        device("allowMsgLocked", true);
        send(main, "b", R.string.main_msg_sent);
        assertEquals(1L, (long) db.collection("devices").document(uid).get().getResult().getLong("messagesSentInLock"));
        send(main, "c", R.string.main_msg_quota);
        device("locked", false);
        // Removing the active network makes the device offline, so even unlocked the send is
        // refused with main_msg_no_network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send(main, "d", R.string.main_msg_no_network);
    }

    @Test
    public void aTimedUnlockRunningOutStartsANewMessageQuota() {
        MainActivity main = mainScreenOnline();
        device("locked", true);
        send(main, "a", R.string.main_msg_sent);
        // A timed unlock ending 100 ms ahead; the 200 ms park lets it lapse before the next sends.
        device("locked", false, "unlockedUntilMs", System.currentTimeMillis() + 100);
        LockSupport.parkNanos(200_000_000L);
        // Although "a" used the quota in the earlier lock, one new message is allowed after the
        // lapse and the next hits the quota.
        send(main, "b", R.string.main_msg_sent);
        send(main, "c", R.string.main_msg_quota);
    }

    // The parent adds a message for this device (the only one: only the first unread one opens by
    // itself); the app's own listener starts MessageActivity, whose screen is returned.
    private View receive(Object... fields) {
        // Deletes all earlier messages first, so the new one is the only unread message and is the
        // one that opens.
        for (DocumentSnapshot doc : db.collection("messages").get().getResult().getDocuments()) doc.getReference().delete();
        Map<String, Object> message = map(fields);
        message.put("deviceId", uid);
        db.collection("messages").add(message);
        // Skips start intents that are not for MessageActivity; a null result makes await poll
        // again.
        Intent intent = await(() -> {
            Intent next;
            do next = shadowOf(service.get()).getNextStartedActivity();
            while (next != null && !MessageActivity.class.getName().equals(next.getComponent().getClassName()));
            return next;
        });
        // The built activity is kept in shown so tests can read its messageId and finishing state.
        shown = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        return shown.getWindow().getDecorView();
    }

    private ZoomImageView fullImage() throws Exception {
        View screen = receive("attachmentType", "image", "attachmentName", "a.png", "attachmentUrl", serve("/a.png", png()));
        // Waits for the first visible image, then taps it to open the full-view dialog.
        await(() -> collect(screen, ImageView.class, new ArrayList<>()).stream().findFirst().orElse(null)).performClick();
        idle();
        return collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ZoomImageView.class, new ArrayList<>()).get(0);
    }

    private static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40x20 bitmap encoded as PNG; the quality argument does not affect PNG.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    // Robolectric's network lacks the INTERNET capability that a real one online has.
    private MainActivity mainScreenOnline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Adds INTERNET to the active network; without it the main screen treats the device as
        // offline.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Sends from the main screen and checks the toast.
    private void send(MainActivity main, String text, int toastId) {
        // Resetting first ensures the toast awaited is the one from this send and not an older
        // one.
        ShadowToast.reset();
        main.msgInput.setText(text);
        main.msgSendBtn.performClick();
        assertEquals(app.getString(toastId), await(ShadowToast::getTextOfLatestToast));
    }

    private void device(Object... fields) {
        // Merge changes only the named fields; idling lets the device listener react before the
        // next step.
        db.collection("devices").document(uid).set(map(fields), SetOptions.merge());
        idle();
    }

    private static String serve(String path, byte[] body) throws Exception {
        if (body == null) served.remove(path); else served.put(path, body);
        InetSocketAddress address = server.getAddress();
        return new URI("http", null, address.getAddress().getHostAddress(), address.getPort(), path, null, null).toString();
    }

    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments alternate entry name and text, so an even count is required; each text is
            // written as UTF-8.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
            }
        }
        return bytes.toByteArray();
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Arguments alternate String key and value, so an even count is required.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Polls (main looper idled, 5 s at most) until the value is neither null nor false.
    private static <T> T await(Supplier<T> value) {
        // Stops after 5 s of real time. Each round idles the main looper, returns the value once
        // it is neither null nor FALSE, and otherwise parks 10 ms.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            idle();
            T result = value.get();
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            LockSupport.parkNanos(10_000_000L);
        }
        throw new AssertionError("timed out");
    }

    private static RectF shown(ImageView view) {
        // Maps the drawable's bounds through the view's image matrix to get the image's on-screen
        // rectangle; its width scales with zoom and its left edge shows panning.
        RectF rect = new RectF(view.getDrawable().getBounds());
        view.getImageMatrix().mapRect(rect);
        return rect;
    }

    // A tap, then a pause (after the double-tap time the tap counts as a single one).
    private static void tap(View view, long pauseMs) {
        long t = SystemClock.uptimeMillis();
        // Down and up share one timestamp and the point (200, 200). The looper pause decides
        // whether the next tap falls inside ViewConfiguration's double-tap timeout: 100 ms does,
        // 1000 ms does not.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 200, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pauseMs));
    }

    private static void click(View root, int textId) {
        String text = root.getContext().getString(textId);
        // Clicks the first visible TextView whose text matches exactly and fails with "no <text>"
        // when there is none, then idles the looper.
        collect(root, TextView.class, new ArrayList<>()).stream().filter(v -> text.contentEquals(v.getText()))
                .findFirst().orElseThrow(() -> new AssertionError("no " + text)).performClick();
        idle();
    }

    private static String texts(View root) {
        StringBuilder out = new StringBuilder();
        // Each visible TextView's text is followed by a newline, which is why expected texts in
        // the tests end with "\n".
        for (TextView view : collect(root, TextView.class, new ArrayList<>())) out.append(view.getText()).append('\n');
        return out.toString();
    }

    // The visible views of the type, in layout order.
    private static <T extends View> List<T> collect(View view, Class<T> type, List<T> out) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (type.isInstance(view)) out.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), type, out);
        }
        return out;
    }

    /** The platform's PDF engine is native and absent here: this one gives two 200x300 pages. */
    @Implements(PdfRenderer.class)
    public static class TwoPagePdf {
        /**
         * The PdfRenderer being shadowed, passed on so each Page is tied to it.
         */
        @RealObject private PdfRenderer real;

        /**
         * Empty, so no file descriptor is read.
         */
        @Implementation protected void __constructor__(ParcelFileDescriptor input) {}
        @Implementation protected int getPageCount() { return 2; }
        @Implementation protected PdfRenderer.Page openPage(int index) {
            // Page's constructor is called by reflection; the PdfPage shadow then makes the page
            // inert.
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class PdfPage {
        @Implementation protected void __constructor__(PdfRenderer renderer, int index) {}
        /**
         * The renderer is expected to draw pages 1080 px wide, so this 200x300 page scales to 300
         * x 1080 / 200 = 1620 px tall.
         */
        @Implementation protected int getWidth() { return 200; }
        @Implementation protected int getHeight() { return 300; }
        /**
         * Draws nothing; only the bitmap's size is checked.
         */
        @Implementation protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) {}
        @Implementation protected void close() {}
    }
}
