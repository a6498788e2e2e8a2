/*
 * UI step for a message screen, run once an attachment has been fetched. It re-enables the open
 * button, then either hands the file to another app through a content URI or shows a load-failed
 * message with a retry label. The outcome depends on a shared success flag and on the file on
 * disk.
 */
package app.monitor;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import kotlinx.coroutines.CoroutineScope;

import vn.quavator.quanlymaycon.R;
import vn.quavator.quanlymaycon.child.MessageActivity;

public final class OpenFileAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MessageActivity activity;
    public final Button btnOpenFile;
    public final File file;
    public final TextView statusFileOpen;
    public final Ref.BooleanRef success;

    public OpenFileAction(MessageActivity activity, Button btnOpenFile, Ref.BooleanRef success, File file, TextView statusFileOpen, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.btnOpenFile = btnOpenFile;
        this.success = success;
        this.file = file;
        this.statusFileOpen = statusFileOpen;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        return new OpenFileAction(this.activity, this.btnOpenFile, this.success, this.file, this.statusFileOpen, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Returns whatever invokeSuspend yields, which on every path is the unit value.
        return ((OpenFileAction) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // A finishing or destroyed activity gets no view changes, and the button stays disabled or
        // enabled as before.
        if (this.activity.isFinishing() || this.activity.isDestroyed()) {
            return Unit.INSTANCE;
        }
        this.btnOpenFile.setEnabled(true);
        // The file must exist and be non-empty as well as be flagged successful; an empty file
        // takes the failure path.
        if (this.success.element && this.file.exists() && this.file.length() > 0) {
            this.statusFileOpen.setVisibility(View.GONE);
            String extension = this.activity.attachmentName;
            if (extension != null) {
                // Keeps the text after the last dot, or "" when there is none. For example,
                // "Report.PDF" gives "PDF", which is lowered to "pdf" below.
                extension = StringsKt.substringAfterLast(extension, '.', "");
            } else {
                extension = "";
            }
            // Locale.ROOT keeps the lowering the same whatever the device language.
            String lowerCase = extension.toLowerCase(Locale.ROOT);
            String mimeTypeFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lowerCase);
            if (mimeTypeFromExtension == null) {
                mimeTypeFromExtension = "*/*";
            }
            MessageActivity messageActivity = this.activity;
            // The authority must match a FileProvider declared as the package name plus
            // ".fileprovider", or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(messageActivity, messageActivity.getPackageName() + ".fileprovider", this.file);
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setDataAndType(uri, mimeTypeFromExtension);
                    // Lets the receiving app read the content URI it is handed.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        this.activity.startActivity(intent);
                        return Unit.INSTANCE;
                    } catch (Exception unused) {
                        // When no installed app handles the intent, startActivity throws and a
                        // toast reports it instead.
                        Toast.makeText(this.activity, this.activity.getString(R.string.msg_no_app_open), Toast.LENGTH_LONG).show();
                        return Unit.INSTANCE;
                    }
        }
        // Failure path: the status text changes and the button label becomes a retry prompt.
        this.statusFileOpen.setText(this.activity.getString(R.string.msg_file_load_failed));
        this.btnOpenFile.setText(this.activity.getString(R.string.btn_retry));
        return Unit.INSTANCE;
    }
}
