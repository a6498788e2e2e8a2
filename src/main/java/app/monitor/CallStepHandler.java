/*
 * A single Function1 type whose behaviour is chosen by `kind`, with one shared static instance per
 * kind used as callbacks by the call and lock code. Kinds 0 to 2 are failure callbacks that record
 * a diagnostic step and decline the call. Kinds 3 to 6 pass call documents and remote ICE
 * candidates into CallManager, flush pending candidates, or end the call through finishCleanup.
 * Kinds 7 to 10 replace LockEngine's app lock, schedule, message and unlock request lists and
 * react to what changed. Kind 11 picks up a ringing incoming call from the parent, and kinds 12
 * and 13 return an XML element's text.
 */
package app.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import org.w3c.dom.Element;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;

import vn.quavator.quanlymaycon.child.CallDoc;
import vn.quavator.quanlymaycon.child.CallManager;
import vn.quavator.quanlymaycon.child.DeviceDoc;
import vn.quavator.quanlymaycon.child.IceCandidateDoc;
import vn.quavator.quanlymaycon.child.MessageDoc;
import vn.quavator.quanlymaycon.child.UnlockRequestDoc;

public final class CallStepHandler extends Lambda implements Function1 {
    /**
     * Each static instance fixes one kind. The first constructor argument is the arity passed to
     * Lambda, 1 for every instance here.
     */
    public static final CallStepHandler setLocalFailHandler = new CallStepHandler(1, 0);
    public static final CallStepHandler answerFailHandler = new CallStepHandler(1, 1);
    public static final CallStepHandler setRemoteFailHandler = new CallStepHandler(1, 2);
    public static final CallStepHandler callDocHandler = new CallStepHandler(1, 3);
    public static final CallStepHandler iceCandidateHandler = new CallStepHandler(1, 4);
    public static final CallStepHandler sessionDescriptionHandler = new CallStepHandler(1, 5);
    public static final CallStepHandler answerErrorHandler = new CallStepHandler(1, 6);
    public static final CallStepHandler appLocksHandler = new CallStepHandler(1, 7);
    public static final CallStepHandler schedulesHandler = new CallStepHandler(1, 8);
    public static final CallStepHandler messageListHandler = new CallStepHandler(1, 9);
    public static final CallStepHandler unlockRequestHandler = new CallStepHandler(1, 10);
    public static final CallStepHandler incomingCallHandler = new CallStepHandler(1, 11);
    public static final CallStepHandler elementTextHandler = new CallStepHandler(1, 12);
    public static final CallStepHandler defaultTextHandler = new CallStepHandler(1, 13);
    /**
     * Chooses the branch in `invoke`. The static instances use 0 to 13, and any value not matched
     * by a case falls to the default branch.
     */
    public final int kind;

    public CallStepHandler(int arity, int kind) {
        super(arity);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            // The argument is not read by the three failure branches.
            case 0: {
                Context context = CallManager.appContext;
                if (context != null) {
                    try {
                        context.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                                .putString("lastCallStep", "answer_setlocal_fail")
                                .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
                    } catch (Exception ignored) {
                    }
                    Log.i("CallDiag", "answer_setlocal_fail");
                }
                CallManager.INSTANCE.declineCall();
                return unit;
            }
            case 1: {
                Context context = CallManager.appContext;
                if (context != null) {
                    try {
                        context.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                                .putString("lastCallStep", "answer_fail")
                                .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
                    } catch (Exception ignored) {
                    }
                    Log.i("CallDiag", "answer_fail");
                }
                CallManager.INSTANCE.declineCall();
                return unit;
            }
            case 2: {
                Context context = CallManager.appContext;
                if (context != null) {
                    try {
                        context.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE).edit()
                                .putString("lastCallStep", "setremote_fail")
                                .putLong("lastCallStepMs", System.currentTimeMillis()).commit();
                    } catch (Exception ignored) {
                    }
                    Log.i("CallDiag", "setremote_fail");
                }
                CallManager.INSTANCE.declineCall();
                return unit;
            }
            case 3: {
                CallDoc callDoc = (CallDoc) obj;
                // A null document is dropped instead of being passed to onCallDoc.
                if (callDoc != null) {
                    CallManager.INSTANCE.onCallDoc(callDoc);
                }
                return unit;
            }
            case 4: {
                // Each entry pairs a candidate document id with its IceCandidateDoc.
                List candidates = (List) obj;
                for (Pair pair : (List<Pair>) candidates) {
                    String candidateId = (String) pair.getFirst();
                    IceCandidateDoc iceCandidateDoc = (IceCandidateDoc) pair.getSecond();
                    // seenCandidateIds makes each candidate id be applied or queued at most once
                    // across repeated deliveries of the list. An id is recorded only when the
                    // candidate is accepted, so the device's own candidates and blank ones are
                    // checked again each time.
                    if (CallManager.seenCandidateIds.contains(candidateId)) {
                        continue;
                    } else if (!Intrinsics.areEqual(iceCandidateDoc.getFrom(), CallManager.INSTANCE.getMyRole())) {
                        if (!StringsKt.isBlank(iceCandidateDoc.getCandidate())) {
                            CallManager.seenCandidateIds.add(candidateId);
                            Long sdpMLineIndex = iceCandidateDoc.getSdpMLineIndex();
                            // A missing sdpMLineIndex defaults to 0, and the long value is
                            // narrowed to int.
                            IceCandidate iceCandidate = new IceCandidate(iceCandidateDoc.getSdpMid(), (int) (sdpMLineIndex != null ? sdpMLineIndex.longValue() : 0L), iceCandidateDoc.getCandidate());
                            // Candidates arriving before the remote description is set are queued
                            if (CallManager.pc != null && CallManager.remoteDescSet) {
                                try {
                                    PeerConnection peerConnection = CallManager.pc;
                                    if (peerConnection != null) {
                                        peerConnection.addIceCandidate(iceCandidate);
                                    }
                                } catch (Exception e) {
                                    // A failed add is only logged. The id is already in
                                    // seenCandidateIds, so this candidate is not tried again.
                                    Log.w("CallManager", "addIceCandidate failed: " + e.getMessage());
                                }
                            } else {
                                // Queued candidates wait in pendingCandidates until the remote
                                // description is set.
                                CallManager.pendingCandidates.add(iceCandidate);
                            }
                        }
                    }
                }
                return unit;
            }
            case 5: {
                // The argument is ignored.
                CallManager.INSTANCE.flushPendingCandidates();
                return unit;
            }
            case 6: {
                CallManager.INSTANCE.finishCleanup("Kh\u00f4ng nh\u1eadn \u0111\u01b0\u1ee3c answer.");
                return unit;
            }
            case 7: {
                List appLocks = (List) obj;
                // The new list replaces the old one before cleanup actions run.
                LockEngine.appLocks = appLocks;
                LockEngine.runCleanupActions();
                return unit;
            }
            case 8: {
                List schedules = (List) obj;
                LockEngine holder = LockEngine.INSTANCE;
                // shouldBeLocked is evaluated before and after the new schedules are swapped in,
                // and refreshState runs only when the result flips. For example, false before and
                // true after triggers a refresh, while true both times does not.
                boolean shouldBeLocked = LockEngine.shouldBeLocked(holder);
                LockEngine.schedules = schedules;
                if (shouldBeLocked != LockEngine.shouldBeLocked(holder)) {
                    holder.refreshState();
                }
                LockEngine.runCleanupActions();
                return unit;
            }
            case 9: {
                List messages = (List) obj;
                Iterable previousMessages = LockEngine.messages;
                // Ids from the previous list, used below so that only messages new in this
                // delivery are shown. The size hint defaults to 10 when the old value is not a
                // collection.
                ArrayList previousIdList = new ArrayList(CollectionsKt.collectionSizeOrDefault(previousMessages, 10));
                for (MessageDoc messageDoc : (Iterable<MessageDoc>) previousMessages) {
                    previousIdList.add(messageDoc.getId());
                }
                Set previousIds = CollectionsKt.toSet(previousIdList);
                LockEngine.messages = messages;
                DeviceDoc deviceDoc = LockEngine.deviceDoc;
                // Messages are surfaced only while the device is paired and has a parent id that
                // is not blank.
                if (deviceDoc != null && Intrinsics.areEqual(deviceDoc.getStatus(), "paired")) {
                    String parentId = deviceDoc.getParentId();
                    if (parentId != null && !StringsKt.isBlank(parentId)) {
                        SharedPreferences sharedPreferences = LockEngine.appContext.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE);
                        // First message that has not been read yet
                        Iterator it = messages.iterator();
                        Object firstUnread;
                        while (true) {
                            if (!it.hasNext()) {
                                firstUnread = null;
                                break;
                            }
                            firstUnread = it.next();
                            // A null readAt marks a message as unread, and only the first unread
                            // one in list order is considered.
                            if (((MessageDoc) firstUnread).getReadAt() == null) {
                                break;
                            }
                        }
                        MessageDoc unreadDoc = (MessageDoc) firstUnread;
                        // A message is shown only if it is unread, absent from the previous list
                        // and different from the stored lastSeenMessageId. The stored id keeps a
                        // later first delivery of the same unread message from showing it again.
                        if (!(unreadDoc == null || previousIds.contains(unreadDoc.getId()) || Intrinsics.areEqual(unreadDoc.getId(), sharedPreferences.getString("lastSeenMessageId", null)))) {
                            String id = unreadDoc.getId();
                            // The id is saved with `apply` before the message is shown, so the
                            // write is asynchronous.
                            sharedPreferences.edit().putString("lastSeenMessageId", id).apply();
                            LockEngine.showMessage(unreadDoc);
                        }
                    }
                }
                LockEngine.runCleanupActions();
                return unit;
            }
            case 10: {
                List unlockRequests = (List) obj;
                LockEngine holder = LockEngine.INSTANCE;
                Iterable previousRequests = LockEngine.unlockRequests;
                // Sizes the id map for the previous list's count, never below 16.
                int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(previousRequests, 10));
                if (capacity < 16) {
                    capacity = 16;
                }
                LinkedHashMap previousById = new LinkedHashMap(capacity);
                for (Object next : previousRequests) {
                    previousById.put(((UnlockRequestDoc) next).getId(), next);
                }
                LockEngine.unlockRequests = unlockRequests;
                // Only requests present in both the old and new lists are compared. New ids have
                // no previous entry and are skipped.
                for (UnlockRequestDoc unlockRequestDoc : (List<UnlockRequestDoc>) unlockRequests) {
                    UnlockRequestDoc previousDoc = (UnlockRequestDoc) previousById.get(unlockRequestDoc.getId());
                    if (previousDoc != null) {
                        // The request just went from pending to approved
                        if (Intrinsics.areEqual(previousDoc.getStatus(), "pending") && Intrinsics.areEqual(unlockRequestDoc.getStatus(), "approved")) {
                            SharedPreferences sharedPreferences = LockEngine.appContext.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE);
                            // The temporary lock is cleared only when the approved request's app
                            // id equals the stored pendingNewAppPackage.
                            if (sharedPreferences.getString("pendingNewAppPackage", null) != null && Intrinsics.areEqual(unlockRequestDoc.getAppId(), sharedPreferences.getString("pendingNewAppPackage", null))) {
                                // Putting null removes the key. Two separate `apply` edits then
                                // set tempLockUntilMs to 0 before refreshState reads the new
                                // values.
                                sharedPreferences.edit().putString("pendingNewAppPackage", null).apply();
                                sharedPreferences.edit().putLong("tempLockUntilMs", 0L).apply();
                                holder.refreshState();
                            }
                            // Cleanup runs for every pending-to-approved change, whether or not it
                            // matched the stored package.
                            LockEngine.runCleanupActions();
                        }
                    }
                }
                return unit;
            }
            case 11: {
                List calls = (List) obj;
                // The branch needs an app context, a non-empty device id and a device document
                // with a parent id. Otherwise nothing happens.
                if (LockEngine.appContext != null) {
                    String deviceId = LockEngine.repository.getDeviceId();
                    if (deviceId.length() != 0) {
                        DeviceDoc deviceDoc = LockEngine.deviceDoc;
                        if (deviceDoc != null) {
                            String parentId = deviceDoc.getParentId();
                            if (parentId != null) {
                                for (Pair pair : (List<Pair>) calls) {
                                    String callId = (String) pair.getFirst();
                                    CallDoc callDoc = (CallDoc) pair.getSecond();
                                    // A call is taken up only if it is ringing, was placed by the
                                    // parent role and is addressed to this device's id.
                                    if (Intrinsics.areEqual(callDoc.getStatus(), "ringing") && Intrinsics.areEqual(callDoc.getCallerRole(), "parent") && Intrinsics.areEqual(callDoc.getCalleeDeviceId(), deviceId)) {
                                        CallManager callManager = CallManager.INSTANCE;
                                        // The call that is already current is skipped, so a
                                        // repeated delivery does not restart it. The first other
                                        // matching call ends the loop whether or not
                                        // onIncomingCall accepts it.
                                        if (!Intrinsics.areEqual(callId, callManager.getCurrentCallId())) {
                                            if (callManager.onIncomingCall(parentId, callId, callDoc)) {
                                                // The call UI is shown only when onIncomingCall
                                                // returns true.
                                                String callerName = callDoc.getCallerName();
                                                // A blank caller name is replaced
                                                // with a fixed label.
                                                LockEngine.showCallUi(callId, StringsKt.isBlank(callerName) ? "B\u1ed1/M\u1eb9" : callerName);
                                            }
                                            return unit;
                                        }
                                    }
                                }
                                return unit;
                            }
                        }
                    }
                }
                return unit;
            }
            case 12: {
                Element element = (Element) obj;
                // Returns the element's text content. The default branch, used by kind 13, does
                // the same.
                return element.getTextContent();
            }
            default: {
                Element element = (Element) obj;
                return element.getTextContent();
            }
        }
    }
}
