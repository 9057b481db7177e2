/*
 * Replaces the parent's drawing with one cell per getPinSize, each holding an underline and, once
 * typed, its digit. The digits are read back from getPassword on every draw. add forwards to
 * addPassword only while isFull is false.
 */
package com.ixnolin.mobile.otpapp.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * A LockScreenPasscode that shows the digits typed, each above a line in its own cell, instead of
 * dots. It reads the LockScreenPasscode attributes.
 */
public class LockScreenPasscodeNum extends LockScreenPasscode {

    private final Paint digitPaint;

    public LockScreenPasscodeNum(Context context, AttributeSet attrs) {
        super(context, attrs);
        digitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        digitPaint.setColor(ovalColor);
        digitPaint.setTextAlign(Paint.Align.CENTER);
        // The same paint draws both text and underlines, in the parent's ovalColor with
        // LockScreenButton's stroke width.
        digitPaint.setStrokeWidth(LockScreenButton.CIRCLE_STROKE_WIDTH);
    }

    /**
     * Adds a digit unless the code is already full.
     */
    public void add(int digit) {
        if (!isFull())
            addPassword(digit);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer division: a width of 400 with 4 digits gives 100-pixel cells, 60-pixel text on
        // baseline 75, and underlines at y 90 spanning 16.7 to 83.3 pixels of each cell. Any
        // remainder of the width stays blank at the right.
        int cellWidth = getWidth() / getPinSize();
        String digits = getPassword();
        digitPaint.setTextSize(cellWidth * 0.6f);
        float baseline = cellWidth * 0.75f;
        for (int i = 0; i < getPinSize(); i++) {
            float centerX = i * cellWidth + cellWidth / 2f;
            canvas.drawLine(centerX - cellWidth / 3f, cellWidth * 0.9f, centerX + cellWidth / 3f, cellWidth * 0.9f, digitPaint);
            // Cells beyond the typed length keep only their underline.
            if (i < digits.length())
                canvas.drawText(digits.substring(i, i + 1), centerX, baseline, digitPaint);
        }
    }
}
