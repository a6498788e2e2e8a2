/*
 * Zero-argument callback for the zoom controls of a ZoomImageView. Kind 0 zooms in by 1.4, kind 1
 * zooms out by its reciprocal, and any other value fits the image to the view.
 */
package app.monitor;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ZoomAction extends Lambda implements Function0 {
    public final int kind;
    public final ZoomImageView view;

    public ZoomAction(ZoomImageView zoomImageView, int i) {
        super(0);
        this.kind = i;
        this.view = zoomImageView;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.view.zoomBy(1.4f);
                return Unit.INSTANCE;
            case 1:
                // Uses the reciprocal of the zoom-in factor, about 0.714, so in and out steps use
                // matching factors.
                this.view.zoomBy(1.0f / 1.4f);
                return Unit.INSTANCE;
            default:
                this.view.fitToView();
                return Unit.INSTANCE;
        }
    }
}
