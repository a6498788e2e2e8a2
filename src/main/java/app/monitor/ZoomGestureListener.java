/*
 * Gesture callbacks for one ZoomImageView that edit its matrix and scale fields directly. Double
 * tap toggles between the fitted size and 2.5x around the tap point, and a one-finger drag pans
 * while zoomed. A single tap resets the fit when zoomed, otherwise it calls the view's
 * onSingleTap. Each change is followed by clampTranslation and setImageMatrix.
 */
package app.monitor;

import android.view.GestureDetector;
import android.view.MotionEvent;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ZoomGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final ZoomImageView view;

    public ZoomGestureListener(ZoomImageView zoomImageView) {
        this.view = zoomImageView;
    }

    public final boolean onDoubleTap(MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(motionEvent, "e");
        ZoomImageView zoomImageView = this.view;
        float scale = zoomImageView.scale;
        float targetScale;
        // Anything above 1.05 counts as zoomed, so small float drift around 1.0 still counts as
        // fitted.
        if (scale > 1.05f) {
            targetScale = 1.0f;
        } else {
            targetScale = 2.5f;
        }
        // The factor is relative to the current scale: 1.0 gives 2.5, and 3.0 gives 1/3 back to
        // 1.0. The return to 1.0 scales about the tap point, and clampTranslation then recentres.
        float factor = targetScale / scale;
        zoomImageView.matrix.postScale(factor, factor, motionEvent.getX(), motionEvent.getY());
        zoomImageView.scale = targetScale;
        zoomImageView.clampTranslation();
        zoomImageView.setImageMatrix(zoomImageView.matrix);
        return true;
    }

    /**
     * Returning true from onDown lets GestureDetector go on to report scroll, tap and double-tap
     * events for this gesture.
     */
    public final boolean onDown(MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(motionEvent, "e");
        return true;
    }

    public final boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float distanceX, float distanceY) {
        Intrinsics.checkNotNullParameter(motionEvent2, "e2");
        ZoomImageView zoomImageView = this.view;
        // Panning is skipped during a pinch so the two detectors don't both move the matrix in one
        // event.
        if (zoomImageView.scaleDetector.isInProgress()) {
            return true;
        }
        if (zoomImageView.scale > 1.05f) {
            // Scroll distances are previous minus current position, so they are negated to move
            // the image with the finger.
            zoomImageView.matrix.postTranslate(-distanceX, -distanceY);
            zoomImageView.clampTranslation();
            zoomImageView.setImageMatrix(zoomImageView.matrix);
        }
        return true;
    }

    public final boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(motionEvent, "e");
        ZoomImageView zoomImageView = this.view;
        if (zoomImageView.scale > 1.05f) {
            zoomImageView.fitToView();
        } else {
            Function0 onSingleTap = zoomImageView.getOnSingleTap();
            if (onSingleTap != null) {
                onSingleTap.invoke();
            }
        }
        return true;
    }
}
