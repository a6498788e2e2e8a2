package app.monitor;

import com.google.firebase.firestore.FirebaseFirestore;

import vn.quavator.quanlymaycon.child.CallDoc;

/** Firestore DocumentSnapshot -> CallDoc. */
public final class CallDocParser {
    /**
     * Any exception while reading is swallowed and null is returned, so callers must handle a null
     * result.
     */
    public static CallDoc parseCallDoc(q1.i_2 snap) {
        CallDoc doc = null;
        try {
            String callerUid = snap.c("callerUid");
            String callerRole = snap.c("callerRole");
            String callerName = snap.c("callerName");
            String calleeDeviceId = snap.c("calleeDeviceId");
            String calleeUid = snap.c("calleeUid");
            String type = snap.c("type");
            String status = snap.c("status");
            // Dotted field paths read the sdp field nested inside the offer and answer maps.
            String offerSdp = snap.c("offer.sdp");
            String answerSdp = snap.c("answer.sdp");
            String endReason = snap.c("endReason");
            String acceptedBy = snap.c("acceptedBy");
            a1.p_2 createdAt = snap.d("createdAt");
            a1.p_2 answeredAt = snap.d("answeredAt");
            a1.p_2 endedAt = snap.d("endedAt");
            q1.l_2 durationPath = q1.l_2.a("durationSec");
            v1.l_2 data = snap.c;
            P1.k0_2 durationValue;
            Object rawDuration;
            // A missing document or a missing durationSec field leaves the raw value null.
            if (data != null && (durationValue = data.e.f(durationPath.a)) != null) {
                FirebaseFirestore firestore = snap.a;
                rawDuration = new Y1.n_2(firestore).b(durationValue);
            } else {
                rawDuration = null;
            }
            // longValue() truncates a fractional value, so 12.9 becomes 12.
            Number durationSec = (Number) q1.i_2.a(rawDuration, "durationSec", Number.class);
            // Missing string fields become empty and a missing type becomes "audio". The other
            // fields stay null.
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
                    durationSec != null ? Long.valueOf(durationSec.longValue()) : null);
        } catch (Exception e) {}
        return doc;
    }
}
