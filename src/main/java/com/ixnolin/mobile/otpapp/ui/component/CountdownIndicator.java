/*
 * Draws a circular countdown dial whose background-coloured sector shrinks as the phase falls from
 * 1 to 0. The constructor reads the styled attributes and builds the paints, setPhase stores the
 * fraction and invalidates, and onDraw turns that fraction into a sector over an accent-coloured
 * disc. A smaller centre disc then covers the middle of the sector, so only a ring-shaped band
 * shows the countdown.
 */
package com.ixnolin.mobile.otpapp.ui.component;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ixnolin.mobile.otpapp.R;

public class CountdownIndicator extends View {
    private static final int DEFAULT_COLOR = 0xff3060c0;

    private final Paint mRemainingSectorPaint;

    private final Paint mBorderPaint;

    /**
     * Fraction of the circle still shown as remaining, in [0, 1], kept in range by setPhase.
     */
    private double mPhase;

    public CountdownIndicator(Context context) {
        this(context, null);
    }

    public CountdownIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources.Theme theme = context.getTheme();
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.CountdownIndicator, 0, 0);

        int borderColor = DEFAULT_COLOR;

        if (typedArray != null) {
            // Only the attribute at position 0 of the CountdownIndicator styleable sets the border
            // colour. Any other attribute leaves DEFAULT_COLOR in place.
            for (int i = 0, n = typedArray.getIndexCount(); i < n; ++i) {
                int index = typedArray.getIndex(i);
                if (index == 0) {
                    borderColor = typedArray.getColor(index, DEFAULT_COLOR);
                }
            }
            // The TypedArray is recycled once its values have been read.
            typedArray.recycle();
        }

        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint.setStrokeWidth(0);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(borderColor);

        mRemainingSectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRemainingSectorPaint.setColor(getResources().getColor(R.color.window_background));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For example, phase 0.25 gives a 90-degree sweep starting at 180, so the sector covers
        // the quarter from the left edge to the top.
        float sweepAngle = (float) (mPhase * 360.0);
        // The remaining sector ends at the top of the circle (270 degrees)
        float startAngle = 270.0F - sweepAngle;

        RectF rectF = new RectF(0, 0, getWidth(), getHeight());

        Paint spentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        spentPaint.setStyle(Paint.Style.FILL);
        spentPaint.setColor(getResources().getColor(R.color.accent));
        canvas.drawOval(rectF, spentPaint);

        // Insets the remaining sector by 7% of half the width, so a rim of the accent disc stays
        // visible around it.
        int offset = computeOffset(getWidth(), 7);

        RectF sectorRemaining = new RectF(0 + offset, 0 + offset,
                getWidth() - offset, getHeight() - offset);

        if (startAngle < 360) {
            canvas.drawArc(sectorRemaining, startAngle, sweepAngle, true, mRemainingSectorPaint);
        } else {
            canvas.drawOval(sectorRemaining, mRemainingSectorPaint);
        }

        // The second inset of 14% of half the width sizes the centre disc, which hides the middle
        // of the sector.
        offset = computeOffset(getWidth(), 14);

        RectF sectorSpent = new RectF(0 + offset, 0 + offset,
                getWidth() - offset, getHeight() - offset);

        Paint remainingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        remainingPaint.setStyle(Paint.Style.FILL);
        remainingPaint.setColor(getResources().getColor(R.color.window_background));
        canvas.drawOval(sectorSpent, remainingPaint);
    }

    /**
     * Integer arithmetic truncates at each step: width 200 gives 100 * 7 / 100 = 7, and width 101
     * gives 50 * 7 / 100 = 3.
     */
    int computeOffset(int length, int multiplier) {
        int offset = length / 2;
        offset = offset * multiplier / 100;
        return offset;
    }

    public void setPhase(double phase) {
        if (phase < 0.0 || phase > 1.0) {
            throw new IllegalArgumentException("phase: " + phase);
        }

        this.mPhase = phase;

        invalidate();
    }
}
