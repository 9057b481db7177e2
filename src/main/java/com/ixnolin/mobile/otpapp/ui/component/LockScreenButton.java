/*
 * Draws one circular keypad key showing a digit, with a line of letters under it for some digits.
 * Colour, digit and letters come from styled attributes, and init builds every paint from that
 * colour. onDraw then fits a circle into the view and scales the text to the circle's radius.
 * Alpha and digit setters change the state that onDraw reads and trigger a redraw.
 */
package com.ixnolin.mobile.otpapp.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.ixnolin.mobile.otpapp.R;

import java.util.Locale;

public class LockScreenButton extends View {

    public static final float CIRCLE_STROKE_WIDTH = 4f;
    private Paint textPaint, lettersPaint;
    private Paint circlePaint;
    private Paint innerCirclePaint;
    /**
     * Alpha of the filled circle drawn over the outline. It starts at 0, so only the ring shows
     * until setBackgroundAlpha raises it.
     */
    private int backgroundAlpha = 0;
    private int ovalColor = 0;
    private int buttonNumber;
    private String letters;
    private Rect resultNum;
    private Rect resultLetters;

    private RectF ovalRect;

    public LockScreenButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LockScreenButton, 0, 0);
        try {
            // Attributes are read by position: 0 is the colour, 1 the digit (default 2) and 2 the
            // letters (default "A B C"). The finally block recycles the array even if a read
            // throws.
            ovalColor = a.getColor(0, 0);
            buttonNumber = a.getInt(1, 2);
            letters = a.getString(2);
            if (letters == null) {
                letters = "A B C";
            }
        } finally {
            a.recycle();
        }
        // init must run after the attributes are read, because every paint copies ovalColor when
        // it is built.
        init();
    }

    public int getBackgroundAlpha() {
        return backgroundAlpha;
    }

    public void setBackgroundAlpha(int backgroundAlpha) {
        this.backgroundAlpha = backgroundAlpha;
        // Only the fill paint takes the alpha, so the outline keeps its full colour.
        innerCirclePaint.setAlpha(backgroundAlpha);
        invalidate();
        requestLayout();
    }

    public void setButtonNumber(int buttonNumber) {
        this.buttonNumber = buttonNumber;
        invalidate();
        requestLayout();
    }

    public int getButtonNumber() {
        return buttonNumber;
    }

    private void init() {
        innerCirclePaint = new Paint();
        innerCirclePaint.setStyle(Paint.Style.FILL);
        innerCirclePaint.setAntiAlias(true);
        innerCirclePaint.setColor(ovalColor);
        innerCirclePaint.setAlpha(backgroundAlpha);

        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(ovalColor);
        circlePaint.setStrokeWidth(CIRCLE_STROKE_WIDTH);
        // One typeface loaded from the app's assets is shared by the digit paint and the letters
        // paint.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/HelveticaNeue-Thin.otf");
        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setColor(ovalColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(50);
        textPaint.setTypeface(tf);

        lettersPaint = new Paint();
        lettersPaint.setStyle(Paint.Style.FILL);
        lettersPaint.setAntiAlias(true);
        lettersPaint.setColor(ovalColor);
        lettersPaint.setTextAlign(Paint.Align.CENTER);
        lettersPaint.setTextSize(30);
        lettersPaint.setTypeface(tf);

        ovalRect = new RectF();
        resultNum = new Rect();
        resultLetters = new Rect();
    }


    @Override
    protected void onDraw(Canvas canvas) {

        int centerX = canvas.getWidth() / 2;
        int centerY = canvas.getHeight() / 2;

        // The circle is sized to the tighter of the two axes. For example, a 200x240 canvas gives
        // min(102, 80) = 80, and ovalRect becomes (20, 40, 180, 200).
        int radius = (int) Math.min(centerY * 0.85, centerX * 0.8);

        int top = centerY - radius;
        int left = centerX - radius;

        ovalRect.set(left, top, canvas.getWidth() - left, canvas.getHeight() - top);
        canvas.drawOval(ovalRect, circlePaint);
        // The fill is drawn after the outline, so its alpha tints the stroke as well as the
        // inside.
        canvas.drawOval(ovalRect, innerCirclePaint);

        // The digit is scaled so its glyph height is two thirds of the radius. The bounds are then
        // measured on the first character only.
        setTextSizeForHeight(textPaint, 2 * radius / 3, Integer.toString(buttonNumber));
        textPaint.setTextLocale(Locale.ENGLISH);
        textPaint.getTextBounds(Integer.toString(buttonNumber), 0, 1, resultNum);

        if (buttonNumber != 0 && buttonNumber != 1) {

            // radius / 5 is integer division before the float conversion, so radius 80 gives 16
            // and radius 84 also gives 16.
            float letterTextSize = radius / 5;
            setTextSizeForHeight(lettersPaint, letterTextSize, letters);
            lettersPaint.getTextBounds(letters, 0, 1, resultLetters);

            // Lifts the digit by the height of the letters so that the pair stays centred. The
            // letters' baseline is then placed the same distance below the digit's centred
            // baseline.
            int textBase = centerY + resultNum.height() / 2 - resultLetters.height();
            canvas.drawText(Integer.toString(buttonNumber), centerX, textBase, textPaint);

            textBase = centerY + resultNum.height() / 2 + resultLetters.height();
            canvas.drawText(letters, centerX, textBase, lettersPaint);

        } else if (buttonNumber == 0) {
            // Zero has no letters, so its baseline is simply shifted down by half the digit height
            // to centre it.
            int textBase = centerY + resultNum.height() / 2;
            canvas.drawText(Integer.toString(buttonNumber), centerX, textBase, textPaint);

        } else {
            // Digit 1 is placed as if letters followed, which keeps it level with the other keys,
            // but the letters are never drawn.
            float letterTextSize = radius / 5;
            setTextSizeForHeight(lettersPaint, letterTextSize, letters);
            lettersPaint.getTextBounds(letters, 0, 1, resultLetters);

            int textBase = centerY + resultNum.height() / 2 - resultLetters.height();
            canvas.drawText(Integer.toString(buttonNumber), centerX, textBase, textPaint);
        }
    }

    /**
     * The text is measured at size 48 and then scaled linearly. If the glyphs are 35 px tall at 48
     * and 53 px are wanted, the size becomes 48 * 53 / 35 ≈ 72.7.
     */
    private static void setTextSizeForHeight(Paint paint, float desiredHeight, String text) {
        final float testTextSize = 48f;
        paint.setTextSize(testTextSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        float desiredTextSize = testTextSize * desiredHeight / bounds.height();
        paint.setTextSize(desiredTextSize);
    }

    // Maps 0-9 onto the Extended Arabic-Indic (Persian) digits starting at U+06F0
    public static String toPersianDigit(int digit) {
        return Character.toString((char) (digit + 0x06F0));
    }
}
