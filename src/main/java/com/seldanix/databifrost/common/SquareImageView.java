/*
 * Image view that passes one axis's measure spec for both axes, so it measures as a square. By
 * default the width is used. setSquareFlag switches to height-based squaring, or to normal
 * measuring with NO_SQUARE_FLAG.
 */
package com.seldanix.databifrost.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {

    public static final int NO_SQUARE_FLAG = 0;
    public static final int WIDTH_BASED_SQUARE = 1;
    public static final int HEIGHT_BASED_SQUARE = 2;

    /**
     * 0: no square, use the onMeasure defined in imageView
     * 1: width based square
     * 2: height based square
     */
    private int squareFlag = WIDTH_BASED_SQUARE;

    public SquareImageView(@NonNull Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reusing one spec gives both axes the same mode and size, so an EXACTLY 120 px width spec
        // yields a 120 by 120 view. A flag value other than the three constants measures normally.
        if (squareFlag == WIDTH_BASED_SQUARE)
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        else if (squareFlag == HEIGHT_BASED_SQUARE)
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        else if (squareFlag == NO_SQUARE_FLAG)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The new flag is only applied on the next measure pass; this setter does not request a
     * layout.
     */
    public void setSquareFlag(int squareFlag) {
        this.squareFlag = squareFlag;
    }

    public int getSquareFlag() {
        return squareFlag;
    }
}
