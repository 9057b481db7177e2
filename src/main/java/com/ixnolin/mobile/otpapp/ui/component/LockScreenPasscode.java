/*
 * Shows progress through PIN entry as a row of pinSize circle outlines, one per digit. Entered
 * digits are kept in a list that addPassword, delete and clear change, and getPassword joins them
 * into a string. onDraw fills the circle for each entered digit, and the newest one uses the
 * translucent fill instead of the solid one. onMeasure sizes the view so that every cell is
 * square.
 */
package com.ixnolin.mobile.otpapp.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ixnolin.mobile.otpapp.R;

import java.util.ArrayList;

public class LockScreenPasscode extends View {

    private Paint filledCirclePaint;
    private Paint innerCirclePaint;
    private Paint circlePaint;
    private RectF ovalRect;
    /**
     * Entered digits, oldest first.
     */
    private ArrayList<Integer> password = new ArrayList<>();
    private int backgroundAlpha = 0;
    protected int ovalColor = 0;
    private int pinSize;
    /**
     * Base cell width and margin in pixels at density 1.5, scaled for other densities by
     * getDefaultWidth and getDefaultMargin.
     */
    private static int DEFAULT_WIDTH = 50;
    private static float MARGIN = 15;

    public LockScreenPasscode(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LockScreenPasscode, 0, 0);
        try {
            pinSize = a.getInt(1, 4);
            ovalColor = a.getColor(0, 0);
        } finally {
            a.recycle();
        }
        init();
    }

    public void delete() {
        // On an empty list this only redraws.
        if (password.size() > 0)
            password.remove(password.size() - 1);
        invalidate();
        requestLayout();
    }

    public boolean isFull() {
        // True once at least pinSize digits are held.
        return pinSize <= password.size();
    }

    public void addPassword(Integer passCode) {
        // The list is not capped at pinSize. onDraw draws only the first pinSize entries, and
        // isFull reports when the limit is reached.
        password.add(passCode);
        invalidate();
    }

    public String getPassword() {
        StringBuilder passwordString = new StringBuilder();
        for (int i = 0; i < password.size(); i++)
            passwordString.append(password.get(i));
        return passwordString.toString();
    }

    public int getPinSize() {
        return pinSize;
    }

    public void setPinSize(int pinSize) {
        this.pinSize = pinSize;
        invalidate();
        requestLayout();
    }

    public void clear() {
        // Replaces the list rather than emptying it.
        password = new ArrayList<>();
        invalidate();
        requestLayout();
    }

    public int getBackgroundAlpha() {
        return backgroundAlpha;
    }

    public void setBackgroundAlpha(int backgroundAlpha) {
        this.backgroundAlpha = backgroundAlpha;
        innerCirclePaint.setAlpha(backgroundAlpha);
        invalidate();
        requestLayout();
    }

    private void init() {
        filledCirclePaint = new Paint();
        filledCirclePaint.setStyle(Paint.Style.FILL);
        filledCirclePaint.setAntiAlias(true);
        filledCirclePaint.setColor(ovalColor);

        innerCirclePaint = new Paint();
        innerCirclePaint.setStyle(Paint.Style.FILL);
        innerCirclePaint.setAntiAlias(true);
        innerCirclePaint.setColor(ovalColor);
        innerCirclePaint.setAlpha(backgroundAlpha);

        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(ovalColor);
        circlePaint.setStrokeWidth(LockScreenButton.CIRCLE_STROKE_WIDTH);

        ovalRect = new RectF();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);

        if (widthMode != MeasureSpec.EXACTLY) {
            // When the width is not fixed by the parent, the view asks for one default cell per
            // digit. At density 3.0 with 4 digits this gives 100 * 4 = 400, so the view measures
            // 400x100.
            width = getDefaultWidth() * pinSize;
        }

        // One square cell per pin digit
        setMeasuredDimension(width, width / pinSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The top-to-bottom inset uses cellWidth, which relies on the view being one cell tall as
        // onMeasure sets it. For example, width 400, 4 digits and margin 30 give a first circle at
        // (30, 30, 70, 70).
        int cellWidth = getWidth() / getPinSize();
        int margin = getDefaultMargin();
        for (int i = 0; i < getPinSize(); i++) {
            ovalRect.set(i * cellWidth + margin, margin, (i + 1) * cellWidth - margin, cellWidth - margin);
            canvas.drawOval(ovalRect, circlePaint);

            if (i < password.size())
                if (i == password.size() - 1) {
                    canvas.drawOval(ovalRect, innerCirclePaint);
                } else {
                    canvas.drawOval(ovalRect, filledCirclePaint);
                }
        }
    }

    private int getDefaultWidth() {
        // Divides the density by 1.5, so at density 3.0 the 50 px base becomes 100 px and the 15
        // px margin becomes 30 px.
        return (int) (DEFAULT_WIDTH * (getContext().getResources().getDisplayMetrics().density / 1.5));
    }

    private int getDefaultMargin() {
        return (int) (MARGIN * (getContext().getResources().getDisplayMetrics().density / 1.5));
    }

}
