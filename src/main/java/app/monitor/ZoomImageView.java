/*
 * ImageView that draws its bitmap through matrix, which is baseMatrix (bitmap fitted and centred)
 * plus zoom and pan. scale holds the zoom relative to that fit. Pinch and zoomBy keep it in 1..4,
 * and double tap sets it to 1.0 or 2.5. Touch goes to a ScaleGestureDetector and a GestureDetector
 * whose listeners edit matrix and scale directly, D-pad keys pan, and every change ends with
 * clampTranslation then setImageMatrix.
 */
package app.monitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class ZoomImageView extends ImageView {
    /**
     * Bitmap size, 0 when no bitmap is set. The fit and clamp methods do nothing unless both are
     * positive.
     */
    public int bitmapHeight;
    public int bitmapWidth;
    public final Matrix matrix = new Matrix();
    public final Matrix baseMatrix = new Matrix();
    /**
     * 1.0 means fitted. Only fitToView resets it without also scaling the matrix.
     */
    public float scale = 1.0f;
    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;
    /**
     * Called by the gesture listener on a confirmed single tap when the image is not zoomed.
     */
    public Function0 onSingleTap;

    public ZoomImageView(Context context) {
        super(context, null, 0);
        Intrinsics.checkNotNullParameter(context, "context");
        this.scaleDetector = new ScaleGestureDetector(context, new ZoomScaleListener(this));
        this.gestureDetector = new GestureDetector(context, new ZoomGestureListener(this));
        // MATRIX scale type is needed for setImageMatrix to control drawing.
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    /**
     * Target of the post in setImageBitmap, run once layout has had a chance to give the view a
     * size.
     */
    public static void runFit(ZoomImageView zoomImageView) {
        fitImage(zoomImageView);
    }

    private static final void fitImage(ZoomImageView zoomImageView) {
        Intrinsics.checkNotNullParameter(zoomImageView, "this$0");
        zoomImageView.fitToView();
    }

    /**
     * Maps the bitmap bounds through matrix, then shifts the image per axis. If the image is no
     * wider or taller than the view, it is centred on that axis. Otherwise it is moved so no gap
     * shows at either edge.
     */
    public final void clampTranslation() {
        if (this.bitmapWidth > 0 && this.bitmapHeight > 0) {
            RectF rectF = new RectF(0.0f, 0.0f, (float) this.bitmapWidth, (float) this.bitmapHeight);
            this.matrix.mapRect(rectF);
            float left = rectF.left;
            float viewWidth = (float) getWidth();
            float imageWidth = rectF.width();
            float extraX = viewWidth - imageWidth;
            float desiredTop = 0.0f;
            // Example: view 1000 wide, image 1500 wide at left 100. extraX is -500, left is
            // coerced into [-500, 0] to give 0, so deltaX is -100.
            float desiredLeft = imageWidth <= viewWidth ? extraX / 2.0f : RangesKt.coerceIn(left, extraX, 0.0f);
            float deltaX = desiredLeft - rectF.left;
            float top = rectF.top;
            float viewHeight = (float) getHeight();
            float imageHeight = rectF.height();
            float extraY = viewHeight - imageHeight;
            if (imageHeight <= viewHeight) {
                desiredTop = extraY / 2.0f;
            } else {
                desiredTop = RangesKt.coerceIn(top, extraY, 0.0f);
            }
            float deltaY = desiredTop - rectF.top;
            // Skips the translate when the image is already in place.
            if (!(deltaX == 0.0f && deltaY == 0.0f)) {
                this.matrix.postTranslate(deltaX, deltaY);
            }
        }
    }

    public final void fitToView() {
        // Needs both the bitmap and the view measured. Otherwise the previous matrix stays as it
        // is.
        if (this.bitmapWidth > 0 && this.bitmapHeight > 0 && getWidth() > 0 && getHeight() > 0) {
            RectF bitmapRect = new RectF(0.0f, 0.0f, (float) this.bitmapWidth, (float) this.bitmapHeight);
            RectF viewRect = new RectF(0.0f, 0.0f, (float) getWidth(), (float) getHeight());
            // CENTER scales uniformly so the whole bitmap fits inside the view, then centres it.
            this.baseMatrix.setRectToRect(bitmapRect, viewRect, Matrix.ScaleToFit.CENTER);
            this.matrix.set(this.baseMatrix);
            this.scale = 1.0f;
            setImageMatrix(this.matrix);
        }
    }

    public final void zoomBy(float factor) {
        if (this.bitmapWidth > 0 && this.bitmapHeight > 0 && getWidth() > 0 && getHeight() > 0) {
            // Example: scale 3 and factor 2 give 6, clamped to 4, so the matrix is scaled by 4/3.
            float newScale = RangesKt.coerceIn(this.scale * factor, 1.0f, 4.0f);
            float actual = newScale / this.scale;
            // At a limit the ratio is exactly 1 and nothing is redrawn.
            if (actual != 1.0f) {
                this.matrix.postScale(actual, actual, ((float) getWidth()) / 2.0f, ((float) getHeight()) / 2.0f);
                this.scale = newScale;
                clampTranslation();
                setImageMatrix(this.matrix);
            }
        }
    }

    public final Function0 getOnSingleTap() {
        return this.onSingleTap;
    }

    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // D-pad arrow keys pan by an eighth of the view, and only when zoomed. The image moves
        // opposite to the key.
        if (this.scale > 1.05f) {
            float stepX = ((float) getWidth()) / 8.0f;
            float stepY = ((float) getHeight()) / 8.0f;
            float dx = 0.0f;
            float dy = 0.0f;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    dy = stepY;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    dy = -stepY;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    dx = stepX;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    dx = -stepX;
                    break;
                default:
                    // Other keys while zoomed go to the default handling.
                    return super.onKeyDown(keyCode, event);
            }
            this.matrix.postTranslate(dx, dy);
            clampTranslation();
            setImageMatrix(this.matrix);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A resize refits the image and drops any zoom or pan.
     */
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (this.bitmapWidth > 0 && this.bitmapHeight > 0) {
            fitToView();
        }
    }

    public final boolean onTouchEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // The scale detector gets every event first. Its result is saved before the || so the
        // gesture detector also sees every event.
        boolean scaleResult = this.scaleDetector.onTouchEvent(event);
        // super.onTouchEvent runs only when neither detector consumed the event.
        return this.gestureDetector.onTouchEvent(event) || scaleResult || super.onTouchEvent(event);
    }

    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // A null bitmap leaves both sizes 0, which disables fitting and clamping until a new
        // bitmap arrives.
        this.bitmapWidth = bitmap != null ? bitmap.getWidth() : 0;
        this.bitmapHeight = bitmap != null ? bitmap.getHeight() : 0;
        this.scale = 1.0f;
        if (getWidth() > 0 && getHeight() > 0) {
            fitToView();
        } else {
            // Before layout the view has no size, so the fit is deferred. If it is still unsized
            // then, onSizeChanged performs the fit.
            post(() -> runFit(this));
        }
    }

    public final void setOnSingleTap(Function0 callback) {
        this.onSingleTap = callback;
    }
}
