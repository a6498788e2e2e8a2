/*
 * Click listener for attachment views in MessageActivity. Kinds 0 and 1 load a file preview into a
 * pages container, and kind 2 shows an image attachment. The shared view field holds a
 * LinearLayout for the first two kinds and an ImageView for kind 2. The five-argument constructor
 * always sets kind 2.
 */
package app.monitor;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import vn.quavator.quanlymaycon.child.MessageActivity;

public final class MessageActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final MessageActivity activity;
    public final TextView statusView;
    public final Button openButton;
    /**
     * Cast to LinearLayout or ImageView according to `kind` when clicked, so it must hold the
     * matching view type.
     */
    public final View layoutOrImage;
    public final TextView hintView;

    /**
     * Used for the file-preview kinds, with the caller supplying `kind`.
     */
    public MessageActivityClickListener(MessageActivity messageActivity, TextView statusView, Button openButton, LinearLayout pagesBox, TextView hintView, int kind) {
        this.kind = kind;
        this.activity = messageActivity;
        this.statusView = statusView;
        this.openButton = openButton;
        this.layoutOrImage = pagesBox;
        this.hintView = hintView;
    }

    @Override
    public final void onClick(View view) {
        Button openButton = this.openButton;
        TextView hintView = this.hintView;
        View layoutOrImage = this.layoutOrImage;
        TextView statusView = this.statusView;
        MessageActivity messageActivity = this.activity;
        switch (this.kind) {
            case 0: {
                messageActivity.loadFilePreview(statusView, openButton, (LinearLayout) layoutOrImage, hintView);
                return;
            }
            case 1: {
                messageActivity.loadFilePreview(statusView, openButton, (LinearLayout) layoutOrImage, hintView);
                return;
            }
            default: {
                // The argument order differs from loadFilePreview: the image view comes before the
                // hint view, and the button is last.
                messageActivity.showImageAttachment(statusView, (ImageView) layoutOrImage, hintView, openButton);
                return;
            }
        }
    }

    /**
     * The retry button is stored in the openButton field and passed to showImageAttachment as its
     * last argument.
     */
    public MessageActivityClickListener(MessageActivity messageActivity, TextView statusView, ImageView imageView, TextView hintView, Button retryButton) {
        this.kind = 2;
        this.activity = messageActivity;
        this.statusView = statusView;
        this.layoutOrImage = imageView;
        this.hintView = hintView;
        this.openButton = retryButton;
    }
}
