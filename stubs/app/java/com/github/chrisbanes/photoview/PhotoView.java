// Stands in for com.github.chrisbanes:PhotoView 2.x (not served by any registry here): an ImageView with double-tap and pinch zoom.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Shows its drawable with the chosen scale type, then zooms the whole view around the touched
 * point: a double tap steps through the scale levels, a pinch scales within them, a drag pans a
 * zoomed image. A single tap runs the click listener. A new drawable resets the zoom.
 */
public class PhotoView extends AppCompatImageView {
    private boolean zoomable = true;
    private float minScale = 1f, midScale = 1.75f, maxScale = 3f;
    private float scale = 1f;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float next = scale < midScale - 0.01f ? midScale : scale < maxScale - 0.01f ? maxScale : minScale;
                zoomTo(next, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                panTo(getTranslationX() - dx, getTranslationY() - dy);
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
        if (!zoomable) {
            zoomTo(1f, getWidth() / 2f, getHeight() / 2f);
        }
    }

    /**
     * The levels must rise strictly, as in PhotoView. The current zoom is clamped into them.
     */
    public void setScaleLevels(float minimumScale, float mediumScale, float maximumScale) {
        if (!(minimumScale < mediumScale && mediumScale < maximumScale)) {
            throw new IllegalArgumentException("scale levels must rise: " + minimumScale + ", " + mediumScale + ", " + maximumScale);
        }
        minScale = minimumScale;
        midScale = mediumScale;
        maxScale = maximumScale;
        zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Called from the super constructor too, before the fields are set.
        if (gestureDetector != null) {
            zoomTo(1f, getWidth() / 2f, getHeight() / 2f);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomable) {
            return super.onTouchEvent(event);
        }
        // Works in the untransformed frame, so the view moving under the finger does not feed
        // back into the gesture.
        MotionEvent e = MotionEvent.obtain(event);
        e.transform(getMatrix());
        scaleDetector.onTouchEvent(e);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(e);
        }
        e.recycle();
        // A zoomed image keeps the drag from the parent (e.g. a pager), so it can be panned.
        if (getParent() != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(scale > 1f);
        }
        return true;
    }

    // Scales around the center, then moves so that (x, y) stays where it is on screen.
    private void zoomTo(float newScale, float x, float y) {
        float s = Math.max(minScale, Math.min(maxScale, newScale));
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float tx = x - cx - s / scale * (x - cx - getTranslationX());
        float ty = y - cy - s / scale * (y - cy - getTranslationY());
        scale = s;
        setScaleX(s);
        setScaleY(s);
        panTo(tx, ty);
    }

    // Keeps the zoomed view covering its own bounds, so no gap opens at an edge.
    private void panTo(float tx, float ty) {
        float limitX = Math.max(0f, (scale - 1f) * getWidth() / 2f);
        float limitY = Math.max(0f, (scale - 1f) * getHeight() / 2f);
        setTranslationX(Math.max(-limitX, Math.min(limitX, tx)));
        setTranslationY(Math.max(-limitY, Math.min(limitY, ty)));
    }
}
