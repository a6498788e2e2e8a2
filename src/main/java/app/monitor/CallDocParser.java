/*
 * Turns a Firestore call document into a CallDoc by reading each field by name. Caller uid, role,
 * name and status fall back to an empty string, and type falls back to "audio". Callee ids, SDP
 * texts, end reason, acceptedBy, the three timestamps and the duration stay null when absent.
 */
package app.monitor;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;

import vn.quavator.quanlymaycon.child.CallDoc;

/** Firestore DocumentSnapshot -> CallDoc. */
public final class CallDocParser {
    public static CallDoc parseCallDoc(DocumentSnapshot snap) {
        CallDoc doc = null;
        try {
            String callerUid = snap.getString("callerUid");
            String callerRole = snap.getString("callerRole");
            String callerName = snap.getString("callerName");
            String calleeDeviceId = snap.getString("calleeDeviceId");
            String calleeUid = snap.getString("calleeUid");
            String type = snap.getString("type");
            String status = snap.getString("status");
            // The dotted paths read the sdp entry inside the nested offer and answer maps, not
            // top-level fields.
            String offerSdp = snap.getString("offer.sdp");
            String answerSdp = snap.getString("answer.sdp");
            String endReason = snap.getString("endReason");
            String acceptedBy = snap.getString("acceptedBy");
            Timestamp createdAt = snap.getTimestamp("createdAt");
            Timestamp answeredAt = snap.getTimestamp("answeredAt");
            Timestamp endedAt = snap.getTimestamp("endedAt");
            // getLong truncates a fractional value, so 12.9 becomes 12.
            Long durationSec = snap.getLong("durationSec");
            doc = new CallDoc(
                    callerUid == null ? "" : callerUid,
                    callerRole == null ? "" : callerRole,
                    callerName == null ? "" : callerName,
                    calleeDeviceId,
                    calleeUid,
                    type == null ? "audio" : type,
                    status == null ? "" : status,
                    offerSdp,
                    answerSdp,
                    endReason,
                    acceptedBy,
                    createdAt,
                    answeredAt,
                    endedAt,
                    durationSec);
        } catch (Exception e) {}
        // If any read throws, for example because a field holds a value of another type, doc is
        // still null here. Callers must therefore handle a null result as well as a filled
        // CallDoc.
        return doc;
    }
}
