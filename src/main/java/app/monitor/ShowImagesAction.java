package app.monitor;

import android.graphics.Bitmap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import vn.quavator.quanlymaycon.R;
import vn.quavator.quanlymaycon.child.MessageActivity;

/**
 * Renders the bitmap list into the image layout. When there are no bitmaps, it deletes the file
 * and shows the retry state.
 */
public final class ShowImagesAction extends k2.i_2 implements r2.p_2 {
    public final MessageActivity $activity;
    public final Button $btnOpenFile;
    public final TextView $btnViewContent;
    public final s2.n_2 $bitmaps;
    public final File $file;
    public final LinearLayout $imageLayout;
    public final s2.m_2 $success;
    public final TextView $statusFileOpen;
    public Object L$0;

    public ShowImagesAction(MessageActivity messageActivity, Button button, s2.n_2 bitmaps, s2.m_2 success, TextView textView, LinearLayout linearLayout, TextView btnViewContent, File file, i2.d_2 continuation) {
        super(continuation);
        this.$activity = messageActivity;
        this.$btnOpenFile = button;
        this.$bitmaps = bitmaps;
        this.$success = success;
        this.$statusFileOpen = textView;
        this.$imageLayout = linearLayout;
        this.$btnViewContent = btnViewContent;
        this.$file = file;
    }

    @Override
    public final i2.d_2 create(Object scope, i2.d_2 continuation) {
        ShowImagesAction showImagesAction = new ShowImagesAction(this.$activity, this.$btnOpenFile, this.$bitmaps, this.$success, this.$statusFileOpen, this.$imageLayout, this.$btnViewContent, this.$file, continuation);
        showImagesAction.L$0 = scope;
        return showImagesAction;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ShowImagesAction) create((z2.B_2) scope, (i2.d_2) continuation)).invokeSuspend(f2.i_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        P1.u_2.L(result);
        if (!this.$activity.isFinishing() && !this.$activity.isDestroyed()) {
            this.$btnOpenFile.setEnabled(true);
            List<Bitmap> list = (List<Bitmap>) this.$bitmaps.a;
            // A null or empty bitmap list counts as failure even when the success flag is set.
            if (!this.$success.a || list == null || list.isEmpty()) {
                try {
                    // An error from delete does not stop the UI reset below.
                    this.$file.delete();
                } catch (Throwable th) {
                    P1.u_2.d(th);
                }
                this.$imageLayout.setVisibility(8);
                this.$btnViewContent.setVisibility(8);
                this.$statusFileOpen.setText(this.$activity.getString(R.string.msg_file_load_failed));
                this.$btnOpenFile.setText(this.$activity.getString(R.string.btn_retry));
                return f2.i_2.a;
            }
            this.$statusFileOpen.setVisibility(8);
            // Old views are cleared first so a repeated run does not append duplicates.
            this.$imageLayout.removeAllViews();
            for (Bitmap bitmap : list) {
                ImageView imageView = new ImageView(this.$activity);
                imageView.setImageBitmap(bitmap);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setAdjustViewBounds(true);
                // Each image is full width with wrapped height, and adjustViewBounds keeps its
                // aspect ratio. The 8 dp top margin becomes 22 px at density 2.75.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
                layoutParams.topMargin = (int) (8 * this.$activity.getResources().getDisplayMetrics().density);
                imageView.setLayoutParams(layoutParams);
                imageView.setOnClickListener(new ImageClickListener(this.$activity, bitmap, imageView, 1));
                this.$imageLayout.addView(imageView);
            }
            // The layout and the view-content button appear only after every image is added.
            this.$imageLayout.setVisibility(0);
            this.$btnViewContent.setVisibility(0);
        }
        return f2.i_2.a;
    }
}
