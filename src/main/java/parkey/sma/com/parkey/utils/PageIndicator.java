/*
 * Keeps the page count and current page in fields; setNumPages and setCurrPage store the value and
 * call invalidate, so onDraw repaints with it, while onMeasure requests exactly the width of the
 * row of dots plus the view's own padding.
 */
package parkey.sma.com.parkey.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots, one per page, centred in the view; the current page's dot is drawn highlighted.
 */
public class PageIndicator extends View {

    /** Diameter of a dot in pixels. */
    public int dotSize = 20;
    /** Space on each side of a dot in pixels. */
    public int padding = 5;

    private int numPages = 0;
    private int currPage = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int activeColor = Color.rgb(0x15, 0x65, 0xC0);
    private int inactiveColor = Color.rgb(0xBD, 0xBD, 0xBD);

    public PageIndicator(Context context) {
        super(context);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNumPages(int numPages) {
        this.numPages = numPages;
        invalidate();
    }

    public void setCurrPage(int currPage) {
        this.currPage = currPage;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each dot takes a step of dotSize + 2 * padding pixels, 30 with the defaults, so 4 pages
        // ask for 120 pixels plus the left and right padding; resolveSize then fits that to the
        // parent's measure spec.
        int width = numPages * (dotSize + 2 * padding) + getPaddingLeft() + getPaddingRight();
        int height = dotSize + 2 * padding + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int step = dotSize + 2 * padding;
        // x is the first dot's centre: with a width of 200, 4 pages and a step of 30, the row is
        // 120 wide, starts at (200 - 120) / 2 = 40, and the centres fall at 55, 85, 115 and 145. A
        // currPage outside 0 to numPages - 1 highlights no dot.
        float x = (getWidth() - numPages * step) / 2f + step / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < numPages; i++) {
            paint.setColor(i == currPage ? activeColor : inactiveColor);
            canvas.drawCircle(x + i * step, y, dotSize / 2f, paint);
        }
    }
}
