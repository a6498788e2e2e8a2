/*
 * Runs one WebRTC audio call at a time between this device and a parent, using Firestore call
 * documents as the signalling channel. An outgoing call goes startOutgoingCall →
 * createPeerConnection → asynchronous offer → createCallDoc, which writes the offer and arms a 10
 * s watchdog. An incoming call goes onIncomingCall, which rings and posts a notification, then
 * answerCall, which applies the stored offer. Document snapshots reach onCallDoc, which applies
 * the caller's answer or ends the call. The end paths here go through finishCleanup, which resets
 * the shared static state to IDLE; WebRTC is loaded lazily by ensureInitialized, and each step is
 * written to lastCallStep for diagnosis.
 */
package vn.quavator.quanlymaycon.child;

import app.data.DataRepository;

import app.component.ChannelHelper;

import app.diag.StepLogger;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

import app.monitor.AnswerSdpHandler;
import app.monitor.AudioRecordErrorLogger;
import app.monitor.AudioRecordStateLogger;
import app.monitor.CallDocCreatedHandler;
import app.monitor.CallEventListener;
import app.monitor.CallPeerObserver;
import app.monitor.CallSetupFailureHandler;
import app.monitor.CallActionRunner;
import app.monitor.CallCommandRunner;
import app.monitor.CallState;
import app.monitor.CallStatsPoller;
import app.monitor.CallStepHandler;
import app.monitor.InitThreadProvider;
import app.monitor.LockEngine;
import app.monitor.RingtoneRepeater;
import app.monitor.SdpCallback;
import app.monitor.SnapshotListener;

import app.rtc.SdpObserverAdapter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.audio.JavaAudioDeviceModule;

import vn.quavator.quanlymaycon.R;

/**
 * CallManager — WebRTC call state machine (singleton).
 */
public final class CallManager {

    // === Tunables ===
    private static final String STUN_URL = "stun:stun.l.google.com:19302";
    /**
     * Public timing constants in milliseconds, 30 s and 4 s; the log text in onRingTimeout names
     * the same 30 s figure.
     */
    public static final long RING_TIMEOUT_MS = 30_000L;
    public static final long RINGTONE_REPLAY_MS = 4_000L;
    private static final String TAG = "CallManager";
    // === Singleton ===
    public static final CallManager INSTANCE = new CallManager();

    /**
     * Private constructor, so INSTANCE is the only instance; every field is static, and the
     * instance only gives callers a handle for the instance methods.
     */
    private CallManager() {
    }

    // === State ===
    public static CallState state = CallState.IDLE;
    // === WebRTC ===
    private static PeerConnectionFactory factory;
    /**
     * Local microphone track of the current connection; toggleMute enables or disables it, and
     * finishCleanup disables it and drops the reference.
     */
    private static AudioTrack localAudioTrack;
    /**
     * Result of the single init attempt. It is written before the volatile initAttempted flag, so
     * under the Java memory model a thread that sees initAttempted true also sees this value.
     */
    private static boolean webrtcAvailable = false;
    /**
     * Volatile so that the lock-free fast path in ensureInitialized sees it. Code here sets it to
     * true and never sets it back to false.
     */
    private static volatile boolean initAttempted = false;
    /** Luồng phụ riêng cho việc load-lib + init WebRTC. */
    private static final Lazy initThread = LazyKt.lazy(InitThreadProvider.THREAD_PROVIDER);
    /**
     * Both lazies defer creating the init thread and its handler until ensureInitialized first
     * needs them.
     */
    private static final Lazy initHandler = LazyKt.lazy(InitThreadProvider.HANDLER_PROVIDER);
    /**
     * Serialises init attempts: the thread holding it runs or waits for doInitWork, and other
     * callers block here until the result is known.
     */
    private static final Object initLock = new Object();
    /** Timeout chờ init khi phải block chờ luồng init. */
    private static final long INIT_TIMEOUT_MS = 20_000L;
    // === State cuộc gọi ===
    public static String currentCallId;
    /**
     * Set when a call starts in either direction and cleared in finishCleanup; endCallRemote and
     * answerCall do nothing while it is null.
     */
    private static String currentFamilyId;
    /**
     * onCallDoc applies an answer only when this is "caller"; finishCleanup resets it to the empty
     * string.
     */
    private static String myRole = ""; // "caller" | "callee"
    private static String peerName = ""; // tên người kia để hiển thị

    /**
     * 0 means not connected; endCallRemote reports a duration only when this is positive, and
     * finishCleanup sets it back to 0.
     */
    public static long callStartMs = 0L;
    private static boolean muted = false;
    /**
     * Like muted, reset to false by finishCleanup, so each call starts unmuted on the earpiece.
     */
    private static boolean speakerOn = false;   // mặc định earpiece

    // === Context ===
    public static Context appContext;
    /**
     * Null when no context or audio service is available; every use in this class checks for null
     * first.
     */
    private static AudioManager audioManager;
    // === PeerConnection hiện tại ===
    public static PeerConnection pc;
    // === Realtime listeners ===
    private static ListenerRegistration callReg;
    private static ListenerRegistration candReg;
    /**
     * Single UI listener, replaced on each setListener call. It is reached through the main-thread
     * runners notifyStateInfo and postEnded, never directly from call code.
     */
    private static CallEventListener listener;

    public void setListener(CallEventListener l) {
        listener = l;
    }

    public CallEventListener getListener() {
        return listener;
    }

    public CallState getState() {
        return state;
    }

    /**
     * Any state other than IDLE counts as busy, including OUTGOING before the call document exists
     * and INCOMING while ringing.
     */
    public boolean isBusy() {
        return state != CallState.IDLE;
    }

    /**
     * Khởi tạo WebRTC (an toàn, gọi nhiều lần OK). CẦN gọi trước khi dùng WebRTC.
     */
    public void init(Context ctx) {
        setAppContext(ctx);
        ensureInitialized();   // đảm bảo PeerConnectionFactory đã khởi tạo
    }

    /**
     * Keeps the application context instead of the passed one, so a short-lived component such as
     * an Activity is not held in a static field. audioManager becomes null when there is no
     * context or the service is not an AudioManager.
     */
    public void setAppContext(Context context) {
        Context applicationContext = context.getApplicationContext();
        appContext = applicationContext;
        Object service = applicationContext != null
                ? applicationContext.getSystemService(Context.AUDIO_SERVICE) : null;
        audioManager = service instanceof AudioManager ? (AudioManager) service : null;
    }

    /**
     * Fails open: a missing context, a missing service or any exception counts as online. Only two
     * cases return false: no active network, or a network without the internet capability.
     */
    public boolean isOnline() {
        if (appContext == null) return true; // chưa init ⇒ không chặn oan
        try {
            Object service = appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager cm = service instanceof ConnectivityManager ? (ConnectivityManager) service : null;
            if (cm == null) return true;
            Network n = cm.getActiveNetwork();
            if (n == null) return false;
            NetworkCapabilities cap = cm.getNetworkCapabilities(n);
            return cap != null && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Returns false only when a pre-check rejects the call: subscription, network, WebRTC, busy or
     * identity. Each rejection leaves its reason in lastCallStep and changes no call state. Once
     * the checks pass it returns true even if setup later fails; those failures end through
     * finishCleanup, whose notice reaches the listener.
     */
    public boolean startOutgoingCall(String familyId, String childName) {
        Context ctx = appContext;
        if (!LockEngine.isSubscriptionActive()) { // hết hạn: không gọi / không nhận
            if (ctx != null) {
                try {
                    ctx.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                            .putString("lastCallStep", "sub_blocked")
                            .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
                } catch (Exception ignored) {
                }
                Log.i("CallDiag", "sub_blocked");
            }
            return false;
        }
        if (!isOnline()) {
            if (ctx != null) {
                try {
                    ctx.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                            .putString("lastCallStep", "no_network")
                            .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
                } catch (Exception ignored) {
                }
                Log.i("CallDiag", "no_network");
            }
            return false;
        }
        // The first call from a thread other than the init thread may block here for up to
        // INIT_TIMEOUT_MS while the native library loads.
        ensureInitialized(); // init lazy in-call
        if (!webrtcAvailable) {
            if (ctx != null) {
                try {
                    ctx.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                            .putString("lastCallStep", "no_webrtc")
                            .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
                } catch (Exception ignored) {
                }
                Log.i("CallDiag", "no_webrtc");
            }
            return false;
        }
        // A second attempt while a call is OUTGOING or INCOMING stops here, before the sequence
        // counter below is bumped.
        if (state != CallState.IDLE) {
            if (ctx != null) {
                try {
                    ctx.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                            .putString("lastCallStep", "busy")
                            .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
                } catch (Exception ignored) {
                }
                Log.i("CallDiag", "busy");
            }
            return false;
        }
        String uid = LockEngine.repository.currentUid();
        // An empty uid or family id leaves no caller and no call collection to write the document
        // into.
        if (uid.isEmpty() || familyId.isEmpty()) {
            if (ctx != null) {
                try {
                    ctx.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                            .putString("lastCallStep", "no_uid")
                            .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
                } catch (Exception ignored) {
                }
                Log.i("CallDiag", "no_uid");
            }
            return false;
        }

        // An attempt that passed the checks takes a new sequence number; a rejected one (busy
        // while a call is being set up) leaves the live call's number alone. The call-doc watchdog
        // and created handler keep the number they were given, so leftovers from an earlier
        // attempt can tell they no longer own the call.
        final long mySeq = ++outgoingSeq;
        currentOutgoingSeq = mySeq;

        // State and role are set before any slow work, so a concurrent attempt or an incoming call
        // now sees the manager as busy.
        state = CallState.OUTGOING;
        myRole = "caller";
        currentFamilyId = familyId;
        peerName = "Bố/Mẹ";
        notifyState("Đang gọi bố/mẹ…");
        // Audio riêng cho gọi điện
        StepLogger.logStep(ctx, "audio_mode");
        // Switches to communication mode with the earpiece before the mic probe and connection, so
        // the probe runs under the audio mode the call will use.
        setInCallAudio();
        // Blocks the calling thread: two probes of up to 600 ms each, so roughly 1.2 s before the
        // connection is even created.
        runMicProbe(); // kiểm tra micro có thu được âm không
        StepLogger.logStep(ctx, "create_pc_start");

        PeerConnection connection = null;
        try {
            connection = createPeerConnection();
        } catch (Throwable t) {
            if (ctx != null) {
                try {
                    ctx.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                            .putString("lastCallStep", "create_pc_throw")
                            .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
                } catch (Exception ignored) {
                }
                Log.i("CallDiag", "create_pc_throw");
            }
            Log.w(TAG, "createPeerConnection threw: " + t.getMessage());
        }
        // A throw also falls through to here with connection null, so lastCallStep ends as
        // create_pc_null even after create_pc_throw; the log keeps both.
        if (connection == null) {
            if (ctx != null) {
                try {
                    ctx.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                            .putString("lastCallStep", "create_pc_null")
                            .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
                } catch (Exception ignored) {
                }
                Log.i("CallDiag", "create_pc_null");
            }
            finishCleanup("Không tạo được kết nối.");
            // Returns true because the pre-checks passed; finishCleanup has already reported the
            // failure through the listener, since the state was OUTGOING.
            return true;
        }
        StepLogger.logStep(ctx, "create_pc_ok");
        // pc is set only after a connection exists, so a failed creation leaves nothing for
        // finishCleanup to close.
        pc = connection;
        final String famId = familyId;
        final String myUid = uid;
        // The first stats sample runs 3 s later on the main handler and repeats through
        // CallStatsPoller until stopStatsPolling.
        startStatsPolling();

        StepLogger.logStep(ctx, "offer_start");
        try {
            // Offer creation is asynchronous and this method returns before it completes. Its
            // outcome goes to the SdpCallback and CallSetupFailureHandler pair, built with this
            // connection, family, uid and child name.
            connection.createOffer(
                    new SdpObserverAdapter("createOffer", new SdpCallback(ctx, connection, famId, myUid, childName),
                            new CallSetupFailureHandler(ctx, 1)), offerConstraints());
        } catch (Throwable t) {
            if (ctx != null) {
                try {
                    ctx.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                            .putString("lastCallStep", "offer_throw")
                            .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
                } catch (Exception ignored) {
                }
                Log.i("CallDiag", "offer_throw");
            }
            // No return is needed here: the method returns true either way, and finishCleanup has
            // already reset the state to IDLE.
            finishCleanup("Không tạo được offer.");
        }
        return true;
    }

    /**
     * Watchdog: huỷ cuộc gọi đi nếu việc ghi call-doc không phản hồi kịp.
     */
    public static Runnable callDocTimeoutRunnable;
    /**
     * Ten seconds for the call-document write to succeed or fail before the watchdog gives up on
     * the attempt.
     */
    private static final long CALLDOC_TIMEOUT_MS = 10_000L;

    /**
     * Builds the ringing call document that carries the local offer SDP and adds it to the
     * family's call collection. The callee, answer and end fields start as null for later updates.
     * createdAt is a server timestamp and createdAtMs is this device's clock.
     */
    public void createCallDoc(String famId, String myUid, String childName,
                              SessionDescription localDesc) {
        // Reads the live attempt's sequence number when the offer is ready. The watchdog and
        // success handler below keep this number, so they can tell when a newer attempt has
        // replaced this one.
        final long mySeq = currentOutgoingSeq;
        long now = System.currentTimeMillis();
        HashMap doc = MapsKt.hashMapOf(
                new Pair("callerUid", myUid),
                new Pair("callerRole", "child"),
                new Pair("callerName", childName),
                new Pair("calleeDeviceId", null),
                new Pair("calleeUid", null),
                new Pair("type", "audio"),
                new Pair("status", "ringing"),
                new Pair("offer", MapsKt.hashMapOf(
                        new Pair("type", "offer"),
                        new Pair("sdp", localDesc.description))),
                new Pair("answer", null),
                new Pair("endReason", null),
                new Pair("acceptedBy", null),
                new Pair("createdAt", FieldValue.serverTimestamp()),
                new Pair("createdAtMs", now),
                new Pair("answeredAt", null),
                new Pair("endedAt", null),
                new Pair("durationSec", null)
        );

        Context ctx = appContext;
        if (ctx != null) {
            try {
                ctx.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                        .putString("lastCallStep", "calldoc_write")
                        .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
            } catch (Exception ignored) {
            }
            Log.i("CallDiag", "calldoc_write");
        }

        final long capturedSeq = mySeq;
        callDocTimeoutRunnable = () -> {
            // Fires only if the same attempt is still OUTGOING and no call id has been recorded.
            // Example: attempt 3's write hangs and its watchdog ends the call at 10 s, while a
            // leftover watchdog from attempt 2 sees currentOutgoingSeq 3 and does nothing.
            if (state == CallState.OUTGOING && currentOutgoingSeq == capturedSeq && currentCallId == null) {
                Context tctx = appContext;
                if (tctx != null) {
                    try {
                        tctx.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                                .putString("lastCallStep", "calldoc_timeout")
                                .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
                    } catch (Exception ignored) {
                    }
                    Log.i("CallDiag", "calldoc_timeout");
                }
                try {
                    Context c = appContext;
                    if (c != null)
                        Toast.makeText(c,
                                c.getString(R.string.msg_call_send_failed),
                                Toast.LENGTH_LONG).show();
                } catch (Exception ignored) {
                }
                finishCleanup("Không gửi được cuộc gọi (mạng yếu).");
            }
        };
        // Armed before the write starts, so a write that neither succeeds nor fails is still
        // caught; the failure listener cancels it.
        mainHandler.postDelayed(callDocTimeoutRunnable, CALLDOC_TIMEOUT_MS);
        // The add is asynchronous. On success, CallDocCreatedHandler receives the new document
        // with the captured sequence, family id and creation time.
        Task task = LockEngine.repository.getFamilyCallRef(famId).add(doc);
        CallDocCreatedHandler onCreated = new CallDocCreatedHandler(capturedSeq, famId, now);
        task.addOnSuccessListener(result -> onCreated.invoke(result))
                .addOnFailureListener(e -> {
                    // Stops the watchdog before cleanup, then records a short code such as
                    // calldoc_fail: PERMISSION_DENIED from shortCallError, and ends the attempt.
                    if (callDocTimeoutRunnable != null) mainHandler.removeCallbacks(callDocTimeoutRunnable);
                    callDocTimeoutRunnable = null;
                    Context fctx = appContext;
                    String step = "calldoc_fail: " + shortCallError(e);
                    if (fctx != null) {
                        try {
                            fctx.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                                    .putString("lastCallStep", step)
                                    .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
                        } catch (Exception ignored) {
                        }
                        Log.i("CallDiag", step);
                    }
                    Log.w(TAG, "createCall failed: " + e.getMessage());
                    finishCleanup("Không tạo được cuộc gọi.");
                });
    }

    /**
     * Gắn listener realtime cho call-doc và danh sách candidate của cuộc gọi.
     */
    public void attachCallListeners(String familyId, String callId) {
        // Removes any earlier registrations first, so attaching for a new call never leaves two
        // snapshot listeners feeding this manager.
        if (callReg != null) {
            callReg.remove();
        }
        if (candReg != null) {
            candReg.remove();
        }
        DataRepository repo = LockEngine.repository;
        // One listener watches the call document and one watches its candidates subcollection.
        // Both registrations are kept so finishCleanup can remove them.
        callReg = repo.getFamilyCallRef(familyId).document(callId).addSnapshotListener(new SnapshotListener(4));
        candReg = repo.getFamilyCallRef(familyId).document(callId).collection("candidates").addSnapshotListener(new SnapshotListener(1));
    }

    /**
     * Loads the native library, initialises the factory globals, then builds the audio device
     * module and the factory, logging a step at each stage. Returns true only when a factory was
     * built; a missing context, a failed load or any throw during initialisation returns false
     * instead of crashing.
     */
    private boolean doInitWork() {
        Context ctx = appContext;
        if (ctx == null) return false;
        StepLogger.logStep(ctx, "load_start");
        try {
            // Loaded explicitly inside a try, so a missing or broken native library becomes a
            // logged false instead of an uncaught UnsatisfiedLinkError.
            System.loadLibrary("jingle_peerconnection_so");
        } catch (Throwable t) { // UnsatisfiedLinkError / ExceptionInInit wrap
            String step = "load_fail:" + (t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
            try {
                ctx.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                        .putString("lastCallStep", step)
                        .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
            } catch (Exception ignored) {
            }
            Log.i("CallDiag", step);
            Log.w(TAG, "loadLibrary FAILED", t);
            return false;
        }
        StepLogger.logStep(ctx, "load_ok");
        StepLogger.logStep(ctx, "init_start");
        try {
            PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(ctx)
                            .setEnableInternalTracer(false)
                            .createInitializationOptions());
            StepLogger.logStep(ctx, "init_ok");
            setInCallAudio();
            // ADM — VOICE_COMMUNICATION, tắt AEC/NS phần cứng
            JavaAudioDeviceModule adm =
                    JavaAudioDeviceModule.builder(ctx)
                            .setUseHardwareAcousticEchoCanceler(false)
                            .setUseHardwareNoiseSuppressor(false)
                            .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                            .setAudioRecordErrorCallback(new AudioRecordErrorLogger())
                            .setAudioRecordStateCallback(new AudioRecordStateLogger())
                            .createAudioDeviceModule();
            StepLogger.logStep(ctx, "adm_ok");
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            options.disableNetworkMonitor = true;
            factory = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .setAudioDeviceModule(adm)
                    .createPeerConnectionFactory();
            // A null factory counts as a failed init, so webrtcAvailable stays false and calls are
            // refused.
            boolean ok = factory != null;
            StepLogger.logStep(ctx, ok ? "factory_ok" : "factory_null");
            Log.i(TAG, "WebRTC init ok: " + ok);
            return ok;
        } catch (Throwable t) { // nuốt lỗi thay vì crash + ghi dấu bước
            String step = "init_fail:" + (t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
            try {
                ctx.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                        .putString("lastCallStep", step)
                        .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
            } catch (Exception ignored) {
            }
            Log.i("CallDiag", step);
            Log.w(TAG, "WebRTC init FAILED: " + t.getMessage());
            return false;
        }
    }

    /**
     * Bấm nút từ chối (đang đổ chuông / chờ trả lời).
     */
    public void declineCall() {
        // Only a ringing or calling state can be declined; when idle or already connected this
        // does nothing.
        if (state != CallState.INCOMING && state != CallState.OUTGOING) return;
        stopRingtone();
        // The remote write must come before finishCleanup, which clears the family and call ids
        // that endCallRemote needs. An OUTGOING call whose document was never created has no call
        // id, so only local cleanup happens.
        endCallRemote("declined");
        finishCleanup("Đã từ chối cuộc gọi");
    }

    public void endCall() {
        // Unlike declineCall, this accepts any non-idle state and writes the reason hangup, which
        // endCallRemote stores as status ended.
        if (state == CallState.IDLE) return;
        stopRingtone();
        endCallRemote("hangup");
        finishCleanup("Cuộc gọi đã kết thúc");
    }

    /**
     * Đọc trạng thái mic/âm thanh của hệ thống và audio track local để chẩn đoán.
     */
    @SuppressWarnings("deprecation")
    public String audioStateText() {
        // Each reading has its own try, so one failing call leaves that field as null without
        // losing the rest. Example output: mic_mute=false mode=3 spk=false track=LIVE on=true,
        // where mode 3 is MODE_IN_COMMUNICATION.
        Boolean micMute = null;
        try {
            if (audioManager != null) micMute = audioManager.isMicrophoneMute();
        } catch (Exception ignored) {
        }
        Integer mode = null;
        try {
            if (audioManager != null) mode = audioManager.getMode();
        } catch (Exception ignored) {
        }
        Boolean spk = null;
        try {
            if (audioManager != null) spk = audioManager.isSpeakerphoneOn();
        } catch (Exception ignored) {
        }
        String t;
        try {
            MediaStreamTrack mst = localAudioTrack;
            if (mst == null) {
                t = "track=null";
            } else {
                MediaStreamTrack.State st = mst.state();
                boolean en = mst.enabled();
                t = "track=" + st + " on=" + en;
            }
        } catch (Exception e) {
            t = "track=?";
        }
        return "mic_mute=" + micMute + " mode=" + mode + " spk=" + spk + " " + t;
    }

    /**
     * PeerConnection với 1 audio track local + listener callback.
     */
    private PeerConnection createPeerConnection() {
        // Returns null when there is no factory, or when native creation throws or returns null. A
        // failure while adding the audio track is only logged, and the connection is still
        // returned without a local track.
        PeerConnectionFactory f = factory;
        if (f == null) return null;
        // Unified Plan semantics with a single STUN server; pcObserver is one shared observer for
        // whichever connection is current.
        PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(CollectionsKt.listOf(
                PeerConnection.IceServer.builder(STUN_URL).createIceServer()));
        cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        PeerConnection c;
        try {
            c = f.createPeerConnection(cfg, pcObserver);
        } catch (Throwable t) {
            Log.w(TAG, "createPeerConnection native threw: " + t.getMessage());
            return null;
        }
        if (c == null) return null;
        try {
            AudioSource src = f.createAudioSource(new MediaConstraints());
            // Kept in the static field so toggleMute, audioStateText and finishCleanup can reach
            // the track later.
            localAudioTrack = f.createAudioTrack("ARDAMSa0", src);
            if (localAudioTrack != null) {
                c.addTrack(localAudioTrack);
            }
        } catch (Throwable t) {
            Log.w(TAG, "addTrack audio failed: " + t.getMessage());
        }
        return c;
    }

    private MediaConstraints offerConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        // Asks the far side to send audio in its answer.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        return constraints;
    }

    /**
     * Áp ICE candidate đã đệm sau khi đã có remote description.
     */
    public void flushPendingCandidates() {
        PeerConnection c = pc;
        // Does nothing until a connection exists and remoteDescSet is true; until then candidates
        // stay queued in pendingCandidates.
        if (c == null || !remoteDescSet) return;
        // Works on a copy and clears the shared list first, so the loop never iterates the list it
        // empties. A candidate whose add fails is logged and dropped, not kept for a later flush.
        List<IceCandidate> copy = CollectionsKt.toList(pendingCandidates);
        pendingCandidates.clear();
        for (IceCandidate cand : copy) {
            try {
                c.addIceCandidate(cand);
            } catch (Exception e) {
                Log.w(TAG, "addIceCandidate (pending) failed: " + e.getMessage());
            }
        }
    }

    /**
     * Can run again on an idle manager: each step tolerates fields that are already cleared, and
     * the notice is sent only when the state was not IDLE, so a repeated call ends silently.
     */
    public void finishCleanup(String notice) {
        // Cancels the pending main-handler jobs for a call before clearing state: ring timeout,
        // call-doc watchdog, stats polling and ringtone repeats. None of them can then fire
        // against the next call.
        mainHandler.removeCallbacks(ringTimeoutRunnable);
        if (callDocTimeoutRunnable != null) mainHandler.removeCallbacks(callDocTimeoutRunnable);
        callDocTimeoutRunnable = null;
        stopStatsPolling();
        stopRingtone();
        if (appContext != null) {
            try {
                NotificationManager nm = appContext.getSystemService(NotificationManager.class);
                // 1002 is the incoming-call notification id posted in onIncomingCall; it is
                // ongoing, so it stays until cancelled here.
                nm.cancel(null, 1002);
            } catch (Throwable ignored) {
            }
        }
        if (callReg != null) {
            callReg.remove();
        }
        callReg = null;
        if (candReg != null) {
            candReg.remove();
        }
        candReg = null;
        try {
            // Closing the connection comes before dropping the track reference; each release is
            // wrapped so one failure does not stop the rest of the reset.
            if (pc != null) pc.close();
        } catch (Exception ignored) {
        }
        pc = null;
        try {
            if (localAudioTrack != null) localAudioTrack.setEnabled(false);
        } catch (Exception ignored) {
        }
        localAudioTrack = null;
        remoteDescSet = false;
        // Fresh collections replace the old ones instead of clearing them, so anything still
        // holding the old reference keeps its old contents.
        seenCandidateIds = new LinkedHashSet<>();
        pendingCandidates = new ArrayList<>();
        pendingOfferSdp = null;
        currentCallId = null;
        currentFamilyId = null;
        callStartMs = 0;
        muted = false;
        speakerOn = false;
        restoreAudio();
        // Read before state is reset; otherwise notifyEnded could never fire.
        boolean wasActive = state != CallState.IDLE;
        state = CallState.IDLE;
        myRole = "";
        peerName = "";
        if (wasActive) notifyEnded(notice);
    }

    /**
     * Reduces an error to a short code. It takes the first line of the message, keeps the text
     * before its first colon, upper-cases it, and matches four status names. "PERMISSION_DENIED:
     * Missing or insufficient permissions." yields PERMISSION_DENIED, DEADLINE_EXCEEDED becomes
     * TIMEOUT, and an unmatched message is cut to its first 40 characters.
     */
    private String shortCallError(Throwable e) {
        String raw = e.getMessage();
        String first = SequencesKt.firstOrNull(StringsKt.lineSequence(raw != null ? raw : e.getClass().getSimpleName()));
        String line = first != null ? StringsKt.trim(first).toString() : "";
        int idx = line.indexOf(':');
        // Matching only the prefix means a status name that appears in the detail after the colon
        // is not picked up.
        String code = idx != -1 ? line.substring(0, idx) : line; // chỉ lấy prefix trước dấu ':' ĐẦU TIÊN — bỏ đuôi chi tiết
        String up = StringsKt.trim(code).toString().toUpperCase(Locale.ROOT);
        if (up.contains("PERMISSION_DENIED")) return "PERMISSION_DENIED";
        if (up.contains("UNAVAILABLE")) return "UNAVAILABLE";
        if (up.contains("DEADLINE_EXCEEDED")) return "TIMEOUT";
        if (up.contains("UNAUTHENTICATED")) return "UNAUTHENTICATED";
        // A blank first line, for example an empty message, falls back to the exception's simple
        // class name.
        return !StringsKt.isBlank(line) ? StringsKt.take(line, 40) : e.getClass().getSimpleName();
    }

    /**
     * Nhận cuộc gọi đến đang đổ chuông.
     */
    public void answerCall() {
        if (state != CallState.INCOMING) return;
        // The state stays INCOMING until the connection is up, so a second tap meanwhile finds the
        // first one's connection and stops.
        if (pc != null) return;
        // Needs the family and call ids stored by onIncomingCall; without them there is no
        // document to answer.
        final String famId = currentFamilyId;
        if (famId == null) return;
        final String callId = currentCallId;
        if (callId == null) return;
        Context ctx = appContext;
        if (ctx != null) {
            try {
                ctx.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                        .putString("lastCallStep", "answer_start")
                        .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
            } catch (Exception ignored) {
            }
            Log.i("CallDiag", "answer_start");
        }
        // Ringing stops and audio switches to communication mode before the mic probe, which again
        // blocks for up to about 1.2 s.
        stopRingtone();
        setInCallAudio();
        runMicProbe(); // kiểm tra micro có thu được âm không

        PeerConnection connection = null;
        try {
            connection = createPeerConnection();
        } catch (Throwable t) {
            Context stepCtx = appContext;
            if (stepCtx != null) {
                try {
                    stepCtx.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                            .putString("lastCallStep", "answer_pc_throw")
                            .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
                } catch (Exception ignored) {
                }
                Log.i("CallDiag", "answer_pc_throw");
            }
        }
        if (connection == null) {
            Context stepCtx = appContext;
            if (stepCtx != null) {
                try {
                    stepCtx.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                            .putString("lastCallStep", "answer_pc_null")
                            .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
                } catch (Exception ignored) {
                }
                Log.i("CallDiag", "answer_pc_null");
            }
            // declineCall accepts this case because the state is still INCOMING; it writes
            // declined to the document and cleans up.
            declineCall();
            return;
        }
        StepLogger.logStep(appContext, "answer_pc_ok");
        pc = connection;
        startStatsPolling();
        final String offer = pendingOfferSdp;
        // The offer saved by onIncomingCall; a null or blank one cannot be answered, so the call
        // is declined rather than left ringing.
        if (offer == null || StringsKt.isBlank(offer)) {
            Log.w(TAG, "answerCall: missing offer SDP");
            StepLogger.logStep(appContext, "answer_no_offer");
            declineCall();
            return;
        }
        StepLogger.logStep(appContext, "setremote_start");
        try {
            // Asynchronous: the success and failure handlers passed in take over once the offer is
            // applied or rejected, and this method returns before either of them runs.
            connection.setRemoteDescription(new SdpObserverAdapter(
                            "setRemoteDescription(offer)",
                            new AnswerSdpHandler(connection, famId, callId, 1),
                            CallStepHandler.setRemoteFailHandler),
                    new SessionDescription(SessionDescription.Type.OFFER, offer));
        } catch (Throwable t) {
            Context stepCtx = appContext;
            if (stepCtx != null) {
                try {
                    stepCtx.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                            .putString("lastCallStep", "setremote_throw")
                            .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
                } catch (Exception ignored) {
                }
                Log.i("CallDiag", "setremote_throw");
            }
            declineCall();
        }
    }

    /**
     * Xử lý cập nhật trạng thái call-doc từ listener realtime.
     */
    public void onCallDoc(CallDoc doc) {
        // Maps the document status to an outcome. accepted applies the answer on the caller side
        // and keeps the call; missed, busy and ended end it; declined ends it only while ringing
        // or calling; any other status is ignored.
        String status = doc.getStatus();
        String notice;
        switch (status) {
            case "accepted":
                // Answered: the ring timeout must not end the call while its answer comes in and
                // the connection is made.
                mainHandler.removeCallbacks(ringTimeoutRunnable);
                // Only the caller applies an answer, and only once: remoteDescSet is set before
                // the asynchronous apply, so a later snapshot with the same accepted status skips
                // this block. On the callee side, accepted changes nothing here.
                if ("caller".equals(myRole) && pc != null && !remoteDescSet) {
                    String answerSdp = doc.getAnswerSdp();
                    if (answerSdp != null && !StringsKt.isBlank(answerSdp)) {
                        remoteDescSet = true;
                        PeerConnection c = pc;
                        if (c != null) {
                            c.setRemoteDescription(new SdpObserverAdapter("setRemoteDescription(answer)",
                                            CallStepHandler.sessionDescriptionHandler, CallStepHandler.answerErrorHandler),
                                    new SessionDescription(SessionDescription.Type.ANSWER, answerSdp));
                        }
                    }
                }
                return;
            case "missed":
                stopRingtone();
                notice = "Cuộc gọi nhỡ";
                break;
            case "busy":
                stopRingtone();
                notice = "Bên kia đang bận";
                break;
            case "ended":
                stopRingtone();
                notice = "Cuộc gọi đã kết thúc";
                break;
            case "declined":
                // A declined status seen after the call has moved past ringing or calling is
                // ignored, and the call continues.
                if (state != CallState.OUTGOING && state != CallState.INCOMING) return;
                stopRingtone();
                notice = "Bên kia đã từ chối";
                break;
            default:
                return;
        }
        // All ending statuses converge here; finishCleanup removes the very listener that
        // delivered this snapshot.
        finishCleanup(notice);
    }

    public long getCallStartMs() {
        return callStartMs;
    }

    public String getCurrentCallId() {
        return currentCallId;
    }

    public String getCurrentFamilyId() {
        return currentFamilyId;
    }

    public boolean getMuted() {
        return muted;
    }

    public String getMyRole() {
        return myRole;
    }

    public String getPeerName() {
        return peerName;
    }

    public String getPendingOfferSdp() {
        return pendingOfferSdp;
    }

    /**
     * Overwrites the stored incoming offer that answerCall reads; finishCleanup resets it to null.
     */
    public void setPendingOfferSdp(String pendingOfferSdp) {
        CallManager.pendingOfferSdp = pendingOfferSdp;
    }

    public boolean getSpeakerOn() {
        return speakerOn;
    }

    public boolean getWebrtcAvailable() {
        return webrtcAvailable;
    }

    /**
     * Thiết bị có micro không (lỗi khi kiểm tra ⇒ coi như có).
     */
    public boolean hasMicrophone(Context ctx) {
        try {
            return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Flips the flag and mirrors it on the local track (enabled means not muted), returning the
     * new value. Example: from unmuted, one call returns true and disables the track. Without a
     * track only the flag changes.
     */
    public boolean toggleMute() {
        muted = !muted;
        try {
            MediaStreamTrack t = localAudioTrack;
            if (t != null) t.setEnabled(!muted);
        } catch (Exception ignored) {
        }
        return muted;
    }

    /**
     * Dùng loa ngoài (tĩnh/loa to) thay vì earpiece (áp tai).
     */
    @SuppressWarnings("deprecation")
    public void setSpeakerphone(boolean on) {
        // speakerOn is set first because applyEarpieceRouting returns early while it is true;
        // turning the speaker off therefore does reach the earpiece routing.
        speakerOn = on;
        try {
            if (on) {
                if (audioManager != null) audioManager.setSpeakerphoneOn(true);
            } else {
                applyEarpieceRouting();   // trả về chế độ in-call áp tai (không phải restoreAudio)
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Thiết lập chế độ gọi để audio ra EARPIECE.
     */
    @SuppressWarnings("deprecation")
    public void applyEarpieceRouting() {
        // Does nothing while the speaker is on, so a later call to this method cannot pull audio
        // back to the earpiece after the speaker was chosen.
        if (speakerOn) return;
        try {
            if (audioManager != null) audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (audioManager != null) audioManager.setSpeakerphoneOn(false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes the final status, reason, end time and duration to the call document, then records a
     * call-ended event; without a family or call id nothing is written. Example: callStartMs 10
     * 000 and now 75 500 give 65 500 / 1000 = 65 s, while a call that never connected (callStartMs
     * 0) stores null.
     */
    private void endCallRemote(String reason) {
        String famId = currentFamilyId;
        if (famId == null) return;
        String cid = currentCallId;
        if (cid == null) return;
        Long durationSec = callStartMs > 0 ? (System.currentTimeMillis() - callStartMs) / 1000 : null;
        // missed and declined keep their own status; any other reason, such as hangup, is stored
        // as ended.
        String status = "missed".equals(reason) ? "missed" :
                ("declined".equals(reason) ? "declined" : "ended");
        LockEngine.repository.updateCall(famId, cid, MapsKt.mapOf(
                new Pair("status", status),
                new Pair("endReason", reason),
                new Pair("endedAt", FieldValue.serverTimestamp()),
                new Pair("durationSec", durationSec)
        ));
        LockEngine.repository.recordEvent("call-ended", cid, System.currentTimeMillis());
    }

    /**
     * Đảm bảo WebRTC đã init (idempotent, thread-safe).
     */
    public boolean ensureInitialized() {
        // Fast path without the lock. Once an attempt has ended, the cached result is returned and
        // init never runs a second time; a caller that comes while it runs waits on the lock.
        if (initAttempted) return webrtcAvailable;
        // On the init thread itself the work runs inline. Posting to its own handler and then
        // waiting on the latch would block the looper that has to run the posted work, so the wait
        // could only time out.
        if (Thread.currentThread() == getInitThread()) {
            synchronized (initLock) {
                if (!initAttempted) {
                    webrtcAvailable = INSTANCE.doInitWork();
                    initAttempted = true;
                }
                return webrtcAvailable;
            }
        }
        // Callers on any other thread hand the work to the init thread and wait up to
        // INIT_TIMEOUT_MS. initAttempted is set once the result is known, so whatever this one
        // attempt yields (success, failure, timeout or missing context) is what every later call
        // returns.
        synchronized (initLock) {
            // Checked again under the lock, so a caller that waited while another thread ran the
            // attempt returns that result.
            if (!initAttempted) {
                Context ctx = appContext;
                // With no context the attempt counts as made and failed, so later calls also
                // return false, even after a context is set.
                if (ctx == null) {
                    initAttempted = true;
                    return false;
                }
                // The latch and holder carry the result from the init thread back to this waiting
                // thread.
                CountDownLatch latch = new CountDownLatch(1);
                Ref.BooleanRef holder = new Ref.BooleanRef();
                getInitHandler().post(() -> {
                    try {
                        holder.element = INSTANCE.doInitWork();
                    } catch (Throwable t) {
                        String step = "init_thread_fail:"
                                + (t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
                        try {
                            ctx.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                                    .putString("lastCallStep", step)
                                    .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
                        } catch (Exception ignored) {
                        }
                        Log.i("CallDiag", step);
                        Log.w(TAG, "init thread FAILED", t);
                    } finally {
                        latch.countDown();
                    }
                });
                boolean done = false;
                try {
                    // Waits at most 20 s. An interrupt is swallowed and, because done stays false,
                    // it is treated like a timeout.
                    done = latch.await(INIT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignored) {
                }
                if (!done) {
                    try {
                        ctx.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                                .putString("lastCallStep", "init_timeout")
                                .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
                    } catch (Exception ignored) {
                    }
                    Log.i("CallDiag", "init_timeout");
                    Log.w(TAG, "WebRTC init TIMEOUT after " + INIT_TIMEOUT_MS + "ms");
                    // After a timeout the work may still finish on the init thread, but it writes
                    // only holder, so webrtcAvailable stays false here.
                    webrtcAvailable = false;
                } else {
                    webrtcAvailable = holder.element;
                }
                initAttempted = true;
                return webrtcAvailable;
            }
            return webrtcAvailable;
        }
    }

    public HandlerThread getInitThread() {
        return (HandlerThread) initThread.getValue();
    }

    private Handler getInitHandler() {
        return (Handler) initHandler.getValue();
    }

    /**
     * Xử lý cuộc gọi đến; trả về true nếu bắt đầu đổ chuông.
     */
    public boolean onIncomingCall(String familyId, String callId, CallDoc call) {
        // Returns false, after writing a terminal status to the document, in three cases: busy
        // (busy), inactive subscription (declined with subscription_expired), or no WebRTC
        // (declined). Otherwise it takes the INCOMING state, stores the offer, attaches listeners,
        // rings, shows a notification and returns true. A missing notification permission or a
        // failed notification is logged, but the call still rings.
        final String famId = familyId;
        final String docId = callId;
        final CallDoc d = call;
        Context ctx = appContext;
        StepLogger.logStep(ctx, "incoming_ring");
        // The busy check comes first, so a device already in a call answers busy whatever its
        // subscription state.
        if (state != CallState.IDLE) {
            Log.i("CallManager", "busy — reject incoming " + docId);
            LockEngine.repository.updateCall(famId, docId, MapsKt.mapOf(
                    new Pair("status", "busy"),
                    new Pair("endReason", "busy"),
                    new Pair("endedAt", FieldValue.serverTimestamp())
            ));
            return false;
        }
        if (!LockEngine.isSubscriptionActive()) {
            StepLogger.logStep(ctx, "incoming_sub_blocked");
            LockEngine.repository.updateCall(famId, docId, MapsKt.mapOf(
                    new Pair("status", "declined"),
                    new Pair("endReason", "subscription_expired"),
                    new Pair("endedAt", FieldValue.serverTimestamp())
            ));
            return false;
        }
        // The first incoming call may block here while WebRTC loads, and the caller keeps ringing
        // meanwhile.
        ensureInitialized(); // init lười in-call
        if (!webrtcAvailable) {
            StepLogger.logStep(appContext, "incoming_no_webrtc");
            LockEngine.repository.updateCall(famId, docId, MapsKt.mapOf(
                    new Pair("status", "declined"),
                    new Pair("endReason", "declined"),
                    new Pair("endedAt", FieldValue.serverTimestamp())
            ));
            return false;
        }
        state = CallState.INCOMING;
        myRole = "callee";
        currentFamilyId = famId;
        currentCallId = docId;
        String callerName = d.getCallerName();
        // A blank caller name falls back to the same parent label used for outgoing calls.
        peerName = StringsKt.isBlank(callerName) ? "Bố/Mẹ" : callerName;
        pendingOfferSdp = d.getOfferSdp(); // lưu offer để answer
        attachCallListeners(famId, docId);     // nhận candidate sớm trong khi đổ chuông
        startRingtone();   // phát âm chuông
        Context incCtx = appContext;
        String incPeerName = peerName;
        if (incCtx != null) {
            // On API 33 and above, posting needs the runtime POST_NOTIFICATIONS grant; below 33 it
            // counts as granted. permission is 0 only when the grant is missing.
            int permission = (Build.VERSION.SDK_INT >= 33
                    && incCtx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) ?
                    0 : 1;
            if (permission == 0) {
                try {
                    incCtx.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                            .putString("lastCallStep", "call_notif_noperm")
                            .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
                } catch (Exception ignored) {
                }
                Log.i("CallDiag", "call_notif_noperm");
                Log.w("CallNotification", "POST_NOTIFICATIONS not granted — skip incoming call notification");
            } else {
                try {
                    ChannelHelper.ensure(incCtx);
                    // PendingIntent mở CallActivity
                    Intent openIntent = new Intent(incCtx, CallActivity.class);
                    openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    openIntent.putExtra("callId", docId);
                    openIntent.putExtra("peerName", incPeerName);
                    // Request codes 0, 1 and 2 keep the three PendingIntents apart.
                    // FLAG_UPDATE_CURRENT replaces the extras when the same intent is requested
                    // again, so a newer call's ids are used.
                    PendingIntent contentIntent = PendingIntent.getActivity(
                            incCtx, 0, openIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    // PendingIntent ACCEPT
                    Intent acceptIntent = new Intent(incCtx, CallActionReceiver.class);
                    acceptIntent.setAction("vn.quavator.quanlymaycon.child.CALL_ANSWER");
                    acceptIntent.putExtra("callId", docId);
                    acceptIntent.putExtra("familyId", famId);
                    acceptIntent.putExtra("peerName", incPeerName);
                    PendingIntent acceptPending = PendingIntent.getBroadcast(incCtx,
                            1, acceptIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    // PendingIntent DECLINE
                    Intent declineIntent = new Intent(incCtx, CallActionReceiver.class);
                    declineIntent.setAction("vn.quavator.quanlymaycon.child.CALL_DECLINE");
                    declineIntent.putExtra("callId", docId);
                    declineIntent.putExtra("familyId", famId);
                    PendingIntent declinePending = PendingIntent.getBroadcast(incCtx,
                            2, declineIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    // Uses the incoming_calls channel; ChannelHelper.ensure is called for it
                    // above, before the builder needs it.
                    Notification.Builder b = new Notification.Builder(incCtx, "incoming_calls");
                    b.setSmallIcon(android.R.drawable.ic_menu_call);
                    b.setContentTitle(incPeerName + " " + incCtx.getString(R.string.msg_incoming_call));
                    b.setContentText(incCtx.getString(R.string.msg_tap_to_answer));
                    b.setCategory(Notification.CATEGORY_CALL);
                    b.setPriority(Notification.PRIORITY_MAX);
                    // Ongoing and not auto-cancelled, so it stays visible until finishCleanup
                    // cancels id 1002.
                    b.setOngoing(true);
                    b.setAutoCancel(false);
                    b.setShowWhen(true);
                    b.setVisibility(Notification.VISIBILITY_PUBLIC);
                    b.setContentIntent(contentIntent);
                    // The full-screen intent reuses the same content intent, opening CallActivity
                    // with the call id and peer name.
                    b.setFullScreenIntent(contentIntent, true);
                    String labelAccept = incCtx.getString(R.string.act_accept);
                    b.addAction(new Notification.Action(android.R.drawable.ic_menu_call, labelAccept, acceptPending));
                    String labelDecline = incCtx.getString(R.string.act_decline);
                    b.addAction(new Notification.Action(android.R.drawable.ic_menu_close_clear_cancel, labelDecline, declinePending));
                    Notification notif = b.build();
                    NotificationManager nm = incCtx.getSystemService(NotificationManager.class);
                    nm.notify(1002, notif);
                    try {
                        incCtx.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                                .putString("lastCallStep", "call_notif_ok")
                                .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
                    } catch (Exception ignored) {
                    }
                    Log.i("CallDiag", "call_notif_ok");
                    Log.i("CallNotification", "incoming call notification shown: " + docId);
                } catch (Exception ne) {
                    try {
                        incCtx.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                                .putString("lastCallStep", "call_notif_fail")
                                .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
                    } catch (Exception ignored) {
                    }
                    Log.i("CallDiag", "call_notif_fail");
                    Log.w("CallNotification", "show notification failed", ne);
                }
            }
        }
        Context stepCtx = appContext;
        if (stepCtx != null) {
            try {
                stepCtx.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                        .putString("lastCallStep", "incoming_ringing")
                        .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
            } catch (Exception ignored) {
            }
            Log.i("CallDiag", "incoming_ringing");
        }
        notifyState("Bố/mẹ đang gọi điện");
        Log.i(TAG, "incoming call " + docId + " from " + d.getCallerName());
        return true;
    }

    /**
     * Posts instead of calling the listener directly, so it is always called on the main thread;
     * notifyStateInfo reads state when it runs, not when it is posted.
     */
    public void notifyState(String info) {
        mainHandler.post(new CallCommandRunner(info, 1));
    }

    /** Runs on the main thread (CallCommandRunner mode 1). */
    public static void notifyStateInfo(String info) {
            CallEventListener l = listener;
            if (l != null) {
                l.onStateChanged(state, info);
            }
    }

    /**
     * Báo kết thúc cuộc gọi cho listener trên main thread.
     */
    private void notifyEnded(String notice) {
        // Posted like notifyState, so the notice arrives on the main thread after finishCleanup
        // has already set the state to IDLE.
        mainHandler.post(new CallCommandRunner(notice, 0));
    }

    /** Runs on the main thread (CallCommandRunner mode 0). */
    public static void postEnded(String notice) {
            CallEventListener l = listener;
            if (l != null) {
                l.onNotice(notice);
            }
    }

    /**
     * The only caller is finishCleanup: it returns to normal mode and turns the speaker off, each
     * step in its own try.
     */
    private void restoreAudio() {
        try {
            if (audioManager != null) audioManager.setMode(AudioManager.MODE_NORMAL);
        } catch (Exception ignored) {
        }
        try {
            if (audioManager != null) audioManager.setSpeakerphoneOn(false);
        } catch (Exception ignored) {
        }
    }

    private void setInCallAudio() {
        try {
            // Reset before applyEarpieceRouting, which would otherwise return early if the
            // previous call left the speaker on.
            speakerOn = false;            // mặc định áp tai; người dùng bật loa ngoài
            applyEarpieceRouting();       // MODE_IN_COMMUNICATION + loa tắt (có guard speakerOn)
            // Clears any system-wide microphone mute so the call's audio can be captured.
            if (audioManager != null) audioManager.setMicrophoneMute(false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Thử thu micro qua 2 nguồn âm thanh và ghi lại kết quả để chẩn đoán.
     */
    private void runMicProbe() {
        // Parses the rms from each probe result. Example: "mic_vc: rms=123 max=900 fr=9600" gives
        // "123 max=900 fr=9600" after rms=, then 123 before the space, so the step is
        // mic_vc_rms_123. A result such as "not_init state=0" has no rms and becomes mic_err. The
        // second write overwrites the first, so lastCallStep ends with the MIC result.
        Context ctx = appContext;
        if (ctx == null) return;
        String vc = probeMicrophone(MediaRecorder.AudioSource.VOICE_COMMUNICATION, "mic_vc");
        String mic = probeMicrophone(MediaRecorder.AudioSource.MIC, "mic_mic");
        String text = vc + " | " + mic;
        try {
            ctx.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                    .putString("lastMicProbe", text).commit();
        } catch (Exception ignored) {
        }
        Log.i("CallDiag", text);
        for (Pair pair : CollectionsKt.listOf(new Pair[]{new Pair(vc, "mic_vc_rms"), new Pair(mic, "mic_mic_rms")})) {
            String probe = (String) pair.getFirst();
            String prefix = (String) pair.getSecond();
            String afterRms = StringsKt.substringAfter(probe, "rms=", "");
            Integer rms = StringsKt.toIntOrNull(StringsKt.substringBefore(afterRms, " ", afterRms));
            String step = rms != null ? prefix + "_" + rms : "mic_err";
            try {
                ctx.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                        .putString("lastCallStep", step)
                        .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
            } catch (Exception ignored) {
            }
            Log.i("CallDiag", step);
        }
        Log.i(TAG, "mic probe: " + text + " | " + audioStateText());
    }

    /**
     * Thu ~600ms từ nguồn micro đã cho, trả về mô tả rms/max/số mẫu hoặc lỗi.
     */
    private String probeMicrophone(int source, String label) {
        // Records 16 kHz mono 16-bit PCM from the given source into a buffer twice the minimum
        // size. Each read takes up to 1600 samples, or 100 ms, and the probe stops at 9600
        // samples, which is 600 ms, or at the deadline.
        AudioRecord record = null;
        try {
            int minBufferSize = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code when the parameters are unsupported;
            // that code is reported as minBuf=<code>.
            if (minBufferSize <= 0) {
                return label + ": minBuf=" + minBufferSize;
            }
            record = new AudioRecord(source, 16000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                return label + ": not_init state=" + record.getState();
            }
            record.startRecording();
            short[] buffer = new short[1600];
            long deadline = SystemClock.elapsedRealtime() + 600;
            long sumSquares = 0L;
            int frames = 0;
            int peak = 0;
            // Loops until the deadline or until 600 ms of audio (9600 samples) has been read. A read
            // of 0 samples just reads again; a negative result is an error code and ends the probe.
            while (SystemClock.elapsedRealtime() < deadline && frames < 9600) {
                int read = record.read(buffer, 0, 1600);
                if (read > 0) {
                    for (int i = 0; i < read; i++) {
                        short sample = buffer[i];
                        int abs = Math.abs(sample);
                        if (abs > peak) {
                            peak = abs;
                        }
                        long value = sample;
                        sumSquares += value * value;
                        frames++;
                    }
                    continue;
                }
                if (read < 0) {
                    return label + ": read_err=" + read;
                }
            }
            // Integer RMS over all samples read. Example: samples 3 and -4 give sumSquares 25 and
            // frames 2, so sqrt(12.5) truncates to 3, with max=4 and fr=2. If no samples were
            // read, rms is 0.
            return label + ": rms=" + (frames > 0 ? (int) Math.sqrt((double) sumSquares / frames) : 0)
                    + " max=" + peak + " fr=" + frames;
        } catch (Throwable t) {
            return label + ": err=" + t.getClass().getSimpleName() + ":" + t.getMessage();
        } finally {
            // Runs on every exit, including the early returns, so the recorder is always stopped
            // and released; each step is wrapped because stop throws on a recorder that never
            // started.
            if (record != null) {
                try {
                    record.stop();
                } catch (Throwable ignored) {
                }
                try {
                    record.release();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Stops any current ringtone and its repeats first, so only one repeater is ever queued. A
     * failure to get the default ringtone is logged and the call still rings silently.
     */
    private void startRingtone() {
        stopRingtone();
        Context ctx = appContext;
        if (ctx == null) return;
        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(ctx, uri);
            mainHandler.post(ringtoneRunnable);   // lặp lại chuông
        } catch (Exception e) {
            Log.w(TAG, "ringtone failed: " + e.getMessage());
        }
    }

    private void startStatsPolling() {
        // Removing before posting keeps a single stats job queued, even if polling is started
        // twice.
        mainHandler.removeCallbacks(statsRunnable);
        mainHandler.postDelayed(statsRunnable, 3000);
    }

    private void stopRingtone() {
        mainHandler.removeCallbacks(ringtoneRunnable);
        try {
            Ringtone r = ringtone;
            if (r != null) r.stop();
        } catch (Exception ignored) {
        }
        ringtone = null;
    }

    /**
     * -1 marks that no sample has been taken, so the next poll starts without a previous value to
     * compare against.
     */
    private void stopStatsPolling() {
        mainHandler.removeCallbacks(statsRunnable);
        lastAudioBytesSent = -1L;
        lastRtcAudioLevel = -1.0;
        lastRtcAudioEnergy = -1.0;
    }

    // ICE candidate đệm trước khi có remote description
    public static List<IceCandidate> pendingCandidates = new ArrayList<>();
    // id candidate đã thấy (chống lặp)
    public static Set<String> seenCandidateIds = new LinkedHashSet<>();

    // === Audio stats sampling ===
    public static long lastAudioBytesSent = -1L;
    public static double lastRtcAudioLevel = -1.0;
    public static double lastRtcAudioEnergy = -1.0;
    private static final CallStatsPoller statsRunnable = new CallStatsPoller();
    /**
     * Every delayed call job (watchdog, ring timeout, stats, ringtone) goes through this one
     * main-looper handler, which is why finishCleanup can cancel them all with removeCallbacks.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    // timeout đổ chuông (30s) của cuộc gọi đi
    public static final Runnable ringTimeoutRunnable = new CallActionRunner(0);

    /** Body of ringTimeoutRunnable (CallActionRunner mode 0). */
    public static void onRingTimeout() {
        // Acts only while the call is still OUTGOING; onCallDoc removes this job on accepted, and
        // in any other state a late run does nothing. It writes missed before cleanup because
        // cleanup clears the ids that the write needs.
        if (state == CallState.OUTGOING) {
            Log.i(TAG, "ring timeout 30s — ghi missed");
            CallManager manager = INSTANCE;
            manager.endCallRemote("missed");
            manager.finishCleanup("Không ai nghe máy");
        }
    }
    private static final RingtoneRepeater ringtoneRunnable = new RingtoneRepeater(); // lặp chuông
    /**
     * One observer instance serves every connection created here.
     */
    private static final CallPeerObserver pcObserver = new CallPeerObserver();
    public static Ringtone ringtone;
    private static String pendingOfferSdp = null; // SDP offer của cuộc gọi đến
    /**
     * Private counter, bumped only by attempts that pass the checks in startOutgoingCall.
     * finishCleanup never resets it, so attempt numbers stay unique for the life of the process.
     */
    private static long outgoingSeq = 0;
    /**
     * Sequence number of the live outgoing attempt; the watchdog compares against it to detect
     * that it belongs to an older attempt.
     */
    public static long currentOutgoingSeq = 0;
    /**
     * Set by onCallDoc just before the answer is applied and cleared by finishCleanup;
     * flushPendingCandidates holds candidates back until it is true.
     */
    public static boolean remoteDescSet = false;
}
