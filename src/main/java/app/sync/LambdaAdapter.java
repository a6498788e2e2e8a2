/*
 * Acts as one reusable Kotlin one-argument function whose body is picked by a mode number. The
 * captured object is cast to whatever that body needs, so a mode paired with the wrong captured
 * type fails with ClassCastException. The largest body takes each device-document update and
 * matches LockEngine's shared static rule lists and lock state to the pairing status. It also
 * keeps the CommandService's family-call snapshot listener bound to the current parent id. The
 * other bodies release a semaphore, turn a boolean send outcome into a MessageSendResult for a
 * callback, reset the lock screen after an unlock request, format collection elements, or cut a
 * substring by range.
 */
package app.sync;

import app.data.DataRepository;
import app.monitor.LockEngine;
import app.monitor.MessageSendResult;
import app.monitor.SnapshotListener;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.firestore.ListenerRegistration;

import kotlinx.coroutines.sync.Semaphore;

import kotlin.collections.CollectionsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import vn.quavator.quanlymaycon.child.CommandService;
import vn.quavator.quanlymaycon.child.DeviceDoc;
import vn.quavator.quanlymaycon.child.LockActivity;

import kotlin.text.StringsKt;

public final class LambdaAdapter extends Lambda implements Function1 {

    public final int mode;

    public final Object captured;

    public LambdaAdapter( Object captured, int mode ){
        super( 1 );
        this.mode = mode;
        this.captured = captured;
    }

    // The body run is selected by mode; captured holds the lambda's receiver
    @Override
    public final Object invoke( Object obj ){
        Unit unit = Unit.INSTANCE;
        Object captured = this.captured;
        switch( this.mode ){
            case 0:{
                ( (Semaphore) captured ).release();
                return unit;
            }
            case 1:{
                // A null document is allowed here and is handled as unpaired below.
                DeviceDoc doc = (DeviceDoc) obj;
                LockEngine engine = LockEngine.INSTANCE;
                boolean unpaired = true;
                // The device counts as paired only when status is "paired" and parentId is
                // non-null and not blank. A null doc counts as unpaired.
                if( doc != null ){
                    if( Intrinsics.areEqual( doc.getStatus(), "paired" ) ){
                        String parentId = doc.getParentId();
                        if( parentId != null && !StringsKt.isBlank( parentId ) ){
                            unpaired = false;
                        }
                    }
                }

                if( unpaired ){
                    // Not paired: clear all rules and the stored lock state
                    LockEngine.deviceDoc = doc;
                    java.util.List empty = CollectionsKt.emptyList();
                    // All four rule lists share the one empty list instance.
                    LockEngine.schedules = empty;
                    LockEngine.appLocks = empty;
                    LockEngine.messages = empty;
                    LockEngine.unlockRequests = empty;
                    SharedPreferences sharedPreferences = LockEngine.getAppContext().getSharedPreferences( "qlmc_child", Context.MODE_PRIVATE );
                    // Each key gets its own editor and apply(), so the in-memory values change at
                    // once while the disk writes happen asynchronously. The zero, null and false
                    // values reset the temporary lock, the pending app, the lock session, the
                    // message count and the last lock flag.
                    sharedPreferences.edit().putLong( "tempLockUntilMs", 0 ).apply();
                    sharedPreferences.edit().putString( "pendingNewAppPackage", null ).apply();
                    sharedPreferences.edit().putString( "lockSessionId", null ).apply();
                    sharedPreferences.edit().putInt( "messagesSentInLock", 0 ).apply();
                    sharedPreferences.edit().putBoolean( "lastLocked", false ).apply();
                    // Refreshing after the clears lets the engine work out its state from the
                    // empty rules and the reset preferences.
                    engine.refreshState();
                }
                else{
                    // This is taken before deviceDoc is replaced, so it reflects the previous
                    // document and can be compared with the new decision below.
                    boolean wasLocked = LockEngine.shouldBeLocked( engine );
                    DeviceDoc previousDoc = LockEngine.deviceDoc;
                    Boolean previousBlockInstalls = null;
                    if( previousDoc != null ){
                        previousBlockInstalls = Boolean.valueOf( previousDoc.getBlockInstalls() );
                    }
                    LockEngine.deviceDoc = doc;
                    // Paired again after being unpaired: the query listeners report nothing until
                    // something changes, so they start again to bring back the existing rules.
                    if( previousDoc != null && ( !Intrinsics.areEqual( previousDoc.getStatus(), "paired" ) || previousDoc.getParentId() == null || StringsKt.isBlank( previousDoc.getParentId() ) ) ){
                        CommandService.startListeners( (CommandService) captured );
                    }
                    // With no previous document, previousBlockInstalls is null and never equals
                    // the new Boolean, so the first paired document always triggers a refresh.
                    // After that, a refresh happens only if the lock decision flips or
                    // blockInstalls changes.
                    if( wasLocked != LockEngine.shouldBeLocked( engine ) || !Intrinsics.areEqual( previousBlockInstalls, doc != null ? Boolean.valueOf( doc.getBlockInstalls() ) : null ) ){
                        engine.refreshState();
                    }
                }
                // Cleanup runs for both paired and unpaired documents.
                LockEngine.runCleanupActions();
                String parentId = doc != null ? doc.getParentId() : null;
                CommandService commandService = (CommandService) captured;
                if( !( parentId == null || StringsKt.isBlank( parentId ) ) ){
                    // Example: the same parentId with a live registration leaves everything alone.
                    // A new parentId removes the old listener before adding one on that parent's
                    // family-call reference, so at most one listener stays active.
                    if( !parentId.equals( commandService.pendingUid ) || commandService.registration == null ){
                        ListenerRegistration registration = commandService.registration;
                        if( registration != null ){
                            registration.remove();
                        }
                        commandService.pendingUid = parentId;
                        DataRepository repository = LockEngine.repository;
                        commandService.registration = repository.getFamilyCallRef( parentId ).addSnapshotListener( new SnapshotListener( 2 ) );
                    }
                    return unit;
                }
                // With a null or blank parent, the listener is dropped and pendingUid is cleared,
                // so the next non-blank parent registers afresh.
                ListenerRegistration oldRegistration = commandService.registration;
                if( oldRegistration != null ){
                    oldRegistration.remove();
                }
                commandService.registration = null;
                commandService.pendingUid = null;
                return unit;
            }
            case 2:{
                // Unboxing requires a non-null Boolean argument.
                boolean sent = ( (Boolean) obj ).booleanValue();
                MessageSendResult status = sent ? MessageSendResult.SENT : MessageSendResult.FAILED;
                ( (Function1) captured ).invoke( status );
                return unit;
            }
            case 3:{
                LockActivity lockActivity = (LockActivity) captured;
                TextView reasonInput = lockActivity.reasonInput;
                // The input is cleared before the session sync and lock screen redraw.
                reasonInput.setText( "" );
                LockEngine.syncUnlockRequestSession();
                lockActivity.refreshLockUi();
                Toast.makeText( lockActivity, lockActivity.getString( 2131624114 ), Toast.LENGTH_SHORT ).show();
                return unit;
            }
            case 4:{
                // The identity check keeps a collection that contains itself from recursing into
                // its own text form.
                if( obj == captured ){
                    return "(this Collection)";
                }
                else{
                    return String.valueOf( obj );
                }
            }
            default:{
                kotlin.ranges.IntRange range = (kotlin.ranges.IntRange) obj;
                CharSequence charSequence = (CharSequence) captured;
                // IntRange's last value is inclusive, hence the +1 for the exclusive end. For
                // example, range 2..4 on "abcdef" gives subSequence(2, 5), which is "cde".
                return charSequence.subSequence( range.getFirst(), range.getLast() + 1 ).toString();
            }
        }
    }
}
