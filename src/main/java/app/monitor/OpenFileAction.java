package app.monitor;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import r.k_2;

import vn.quavator.quanlymaycon.R;
import vn.quavator.quanlymaycon.child.MessageActivity;

/**
 * Opens the loaded attachment through a content URI. If loading failed or the file is empty, it
 * switches the UI to a retry state instead.
 */
public final class OpenFileAction extends k2.i_2 implements r2.p_2 {
    public final MessageActivity $activity;
    public final Button $btnOpenFile;
    public final File $file;
    public final TextView $statusFileOpen;
    public final s2.m_2 $success;

    public OpenFileAction(MessageActivity messageActivity, Button button, s2.m_2 success, File file, TextView textView, i2.d_2 continuation) {
        super(continuation);
        this.$activity = messageActivity;
        this.$btnOpenFile = button;
        this.$success = success;
        this.$file = file;
        this.$statusFileOpen = textView;
    }

    @Override
    public final i2.d_2 create(Object scope, i2.d_2 continuation) {
        return new OpenFileAction(this.$activity, this.$btnOpenFile, this.$success, this.$file, this.$statusFileOpen, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((OpenFileAction) create((z2.B_2) scope, (i2.d_2) continuation)).invokeSuspend(f2.i_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        P1.u_2.L(result);
        // Returns without touching any view once the activity is finishing or destroyed.
        if (this.$activity.isFinishing() || this.$activity.isDestroyed()) {
            return f2.i_2.a;
        }
        this.$btnOpenFile.setEnabled(true);
        // A missing or zero-length file counts as failure even when the success flag is set.
        if (this.$success.a && this.$file.exists() && this.$file.length() > 0) {
            this.$statusFileOpen.setVisibility(8);
            String extension = this.$activity.attachmentName;
            if (extension != null) {
                extension = y2.f_2.F0(extension, "");
            } else {
                extension = "";
            }
            Locale locale = Locale.ROOT;
            String lowerCase = extension.toLowerCase(locale);
            MimeTypeMap singleton = MimeTypeMap.getSingleton();
            String mimeTypeFromExtension = singleton.getMimeTypeFromExtension(lowerCase);
            if (mimeTypeFromExtension == null) {
                mimeTypeFromExtension = "*/*";
            }
            MessageActivity messageActivity = this.$activity;
            k_2 pathStrategy = FileProvider.c(0, messageActivity, messageActivity.getPackageName() + ".fileprovider");
            File file = this.$file;
            Map.Entry entry = null;
            try {
                // The canonical path resolves symlinks and ".." before it is compared against the
                // roots.
                String canonicalPath = file.getCanonicalPath();
                // Pick the most specific configured root that contains the file
                for (Map.Entry candidate : (Set<Map.Entry>) pathStrategy.b.entrySet()) {
                    String path = ((File) candidate.getValue()).getPath();
                    // When two roots have equal length, the first one found is kept.
                    if (k_2.a(canonicalPath, path) && (entry == null || path.length() > ((File) entry.getValue()).getPath().length())) {
                        entry = candidate;
                    }
                }
                if (entry != null) {
                    String rootPath = ((File) entry.getValue()).getPath();
                    int length = rootPath.length();
                    // This skips the separator after the root. Example: root "/data/files" (11
                    // chars) and file "/data/files/a.pdf" give substring(12) = "a.pdf".
                    if (!rootPath.endsWith("/")) {
                        length++;
                    }
                    String substring = canonicalPath.substring(length);
                    // The root name and the relative path are encoded separately. "/" is kept in
                    // the path so subfolders survive.
                    String encodedPath = Uri.encode((String) entry.getKey()) + '/' + Uri.encode(substring, "/");
                    Uri.Builder uriBuilder = new Uri.Builder().scheme("content").authority(pathStrategy.a).encodedPath(encodedPath);
                    Uri uri = uriBuilder.build();
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setDataAndType(uri, mimeTypeFromExtension);
                    // Flag 1 grants the viewer read access to the content URI.
                    intent.addFlags(1);
                    try {
                        this.$activity.startActivity(intent);
                        return f2.i_2.a;
                    } catch (Exception unused) {
                        Toast.makeText(this.$activity, this.$activity.getString(R.string.msg_no_app_open), 1).show();
                        return f2.i_2.a;
                    }
                }
                // A file outside every configured root, or an unresolvable canonical path, throws
                // instead of showing the retry state.
                throw new IllegalArgumentException(r.i_2.d("Failed to find configured root that contains ", canonicalPath));
            } catch (IOException unused2) {
                throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
            }
        }
        // On failure the open button stays enabled and becomes a retry button.
        this.$statusFileOpen.setText(this.$activity.getString(R.string.msg_file_load_failed));
        this.$btnOpenFile.setText(this.$activity.getString(R.string.btn_retry));
        return f2.i_2.a;
    }
}
