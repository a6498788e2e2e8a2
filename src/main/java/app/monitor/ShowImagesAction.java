/*
 * UI step that shows a fetched attachment as a column of images on a message screen, or resets the
 * screen to a retry state when loading failed. It reads a shared success flag and a shared holder
 * for the bitmap list, and re-enables the open button. On success it builds one tappable ImageView
 * per bitmap. On failure it deletes the file and hides the image area and the view-content button.
 */
package app.monitor;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;

import kotlinx.coroutines.CoroutineScope;

import vn.quavator.quanlymaycon.R;
import vn.quavator.quanlymaycon.child.MessageActivity;

public final class ShowImagesAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MessageActivity activity;
    public final Button btnOpenFile;
    public final TextView btnViewContent;
    public final Ref.ObjectRef bitmaps;
    public final File file;
    public final LinearLayout imageLayout;
    public final Ref.BooleanRef success;
    public final TextView statusFileOpen;
    /**
     * Scope passed to create; invokeSuspend never reads it.
     */
    public Object scope;

    public ShowImagesAction(MessageActivity activity, Button btnOpenFile, Ref.ObjectRef bitmaps, Ref.BooleanRef success, TextView statusFileOpen, LinearLayout imageLayout, TextView btnViewContent, File file, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.btnOpenFile = btnOpenFile;
        this.bitmaps = bitmaps;
        this.success = success;
        this.statusFileOpen = statusFileOpen;
        this.imageLayout = imageLayout;
        this.btnViewContent = btnViewContent;
        this.file = file;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        ShowImagesAction showImagesAction = new ShowImagesAction(this.activity, this.btnOpenFile, this.bitmaps, this.success, this.statusFileOpen, this.imageLayout, this.btnViewContent, this.file, continuation);
        showImagesAction.scope = scope;
        return showImagesAction;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ShowImagesAction) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // Once the activity is finishing or destroyed, no view is touched and the unit value is
        // returned.
        if (!this.activity.isFinishing() && !this.activity.isDestroyed()) {
            this.btnOpenFile.setEnabled(true);
            List<Bitmap> list = (List<Bitmap>) this.bitmaps.element;
            // A null or empty list counts as failure even when the success flag is set.
            if (!this.success.element || list == null || list.isEmpty()) {
                try {
                    // The file is removed on every failure path; a delete error is caught and the
                    // reset carries on.
                    this.file.delete();
                } catch (Throwable error) {
                    ResultKt.createFailure(error);
                }
                this.imageLayout.setVisibility(View.GONE);
                this.btnViewContent.setVisibility(View.GONE);
                this.statusFileOpen.setText(this.activity.getString(R.string.msg_file_load_failed));
                this.btnOpenFile.setText(this.activity.getString(R.string.btn_retry));
                return Unit.INSTANCE;
            }
            this.statusFileOpen.setVisibility(View.GONE);
            // Clearing first stops a repeated run from adding a second copy of the images.
            this.imageLayout.removeAllViews();
            for (Bitmap bitmap : list) {
                ImageView imageView = new ImageView(this.activity);
                imageView.setImageBitmap(bitmap);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Keeps each image's aspect ratio while it spans the full width of the layout.
                imageView.setAdjustViewBounds(true);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Converts an 8 dp gap to pixels. At density 1.5 this gives 8 × 1.5 = 12 px, and
                // the int cast drops any fraction.
                layoutParams.topMargin = (int) (8 * this.activity.getResources().getDisplayMetrics().density);
                imageView.setLayoutParams(layoutParams);
                // Each listener captures its own bitmap and view, so a tap opens that image full
                // screen.
                imageView.setOnClickListener(v -> this.activity.showFullscreen(bitmap, imageView));
                this.imageLayout.addView(imageView);
            }
            // The image area and the view-content button are shown only after every image has been
            // added.
            this.imageLayout.setVisibility(View.VISIBLE);
            this.btnViewContent.setVisibility(View.VISIBLE);
        }
        return Unit.INSTANCE;
    }
}
