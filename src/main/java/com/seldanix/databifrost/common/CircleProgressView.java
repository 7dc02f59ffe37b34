package com.seldanix.databifrost.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

import com.seldanix.databifrost.R;

/**
 * Draws a stroked arc over the view background, starting at 12 o'clock and going clockwise.
 * Progress is a percentage.
 */
public class CircleProgressView extends View {

    private Paint paint;
    private final RectF rectF = new RectF();
    private float progress = 0;

    int progressColor, backgroundColor;
    private float progressWidth;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes must be read first, because init() copies them into the paint.
        getAttrs(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(progressWidth);
        paint.setColor(progressColor);
        setBackgroundColor(backgroundColor);

        // The layout preview shows a 75% arc.
        if (isInEditMode()) setProgress(75.0f);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();  // get the width of the view
        int h = getHeight(); // get the height of the view

        // get the radius of the circle
        int r = Math.min(w, h) / 2;

        // get the width of the progress
        float strokeW = paint.getStrokeWidth();

        // set the rect
        rectF.set(
                w / 2.0f - r + strokeW / 2,
                h / 2.0f - r + strokeW / 2,
                w / 2.0f + r - strokeW / 2,
                h / 2.0f + r - strokeW / 2
        );

        // The rect is inset by half the stroke so the stroke stays inside the square. Progress 25
        // sweeps 90 degrees. Progress is not clamped.
        canvas.drawArc(rectF, -90, progress * 360 / 100.0f, false, paint);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    private void getAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressView);
        // Attributes are read by their index in the CircleProgressView
        // styleable. The defaults are half-transparent white, a transparent background and a 2 px
        // stroke.
        progressColor = a.getColor(R.styleable.CircleProgressView_progressColor, 0x80ffffff);
        backgroundColor = a.getColor(R.styleable.CircleProgressView_backgroundColor, 0);
        progressWidth = a.getDimension(R.styleable.CircleProgressView_progressWidth, 2);
        a.recycle();
    }
}
