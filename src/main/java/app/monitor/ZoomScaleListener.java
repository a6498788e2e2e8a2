/*
 * Pinch-zoom handler for ZoomImageView. It multiplies the view's scale by each step's factor,
 * clamped to 1..4, and scales the matrix about the pinch focus.
 */
package app.monitor;

import android.graphics.Matrix;
import android.view.ScaleGestureDetector;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final ZoomImageView view;

    public ZoomScaleListener(ZoomImageView zoomImageView) {
        this.view = zoomImageView;
    }

    public final boolean onScale(ScaleGestureDetector detector) {
        Intrinsics.checkNotNullParameter(detector, "detector");
        ZoomImageView zoomImageView = this.view;
        // Example: scale 3.8 with factor 1.1 gives 4.18, clamped to 4, so the applied factor is
        // about 1.053.
        float newScale = RangesKt.coerceIn(zoomImageView.scale * detector.getScaleFactor(), 1.0f, 4.0f);
        float actualFactor = newScale / zoomImageView.scale;
        // At either limit the applied factor is 1 and nothing is changed.
        if (actualFactor != 1.0f) {
            Matrix m = zoomImageView.matrix;
            m.postScale(actualFactor, actualFactor, detector.getFocusX(), detector.getFocusY());
            zoomImageView.scale = newScale;
            zoomImageView.clampTranslation();
            zoomImageView.setImageMatrix(m);
        }
        // Returning true makes the detector treat this step as used, so the next factor is
        // measured from the current span.
        return true;
    }
}
