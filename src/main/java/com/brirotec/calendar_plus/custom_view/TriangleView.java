/*
 * Draws a five-sided pointer shape: a full-width rectangle covering one half of the view, with a
 * point reaching the opposite edge at the horizontal center. setTopAligned picks the half: true
 * puts the rectangle on top and the point at the bottom, false the reverse. setFillType switches
 * between a closed filled shape and an open stroked outline and redraws; setColor and
 * setTopAligned take effect on the next draw.
 */
package com.brirotec.calendar_plus.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class TriangleView extends View {

    /**
     * Inset for stroked outlines, equal to half of STROKE_WIDTH so the line stays inside the view;
     * onDraw sets it to 0 the first time it runs in FILL style, and it stays 0 after that.
     */
    public float PADDING = 1.25f;
    public final static float STROKE_WIDTH = 2.5f;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
        setStrokeWidth(STROKE_WIDTH);
        setStyle(Paint.Style.FILL);
        setPathEffect(null);
    }};

    private Rect tempRect = new Rect();
    private Path path = new Path() {{
        setFillType(FillType.WINDING);
    }};

    private boolean topAligned;
    private Paint.Style fillType = Paint.Style.FILL;

    public TriangleView(Context context) {
        super(context);
    }

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TriangleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setTopAligned(boolean topAligned) {
        this.topAligned = topAligned;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        int w = getWidth(), h = getHeight();

        // Comparing the stored fillType rather than the paint style decides both the padding and
        // whether the path is closed.
        boolean fill = fillType.equals(Paint.Style.FILL);

        if (fill)
            PADDING = 0;

        // Example with w 100, h 40: the path runs (0,1), (0,20), (50,40-PADDING), (100,21),
        // (100,1).
        if (topAligned) {
            tempRect.left = 0;
            tempRect.right = w;
            tempRect.top = 0;
            tempRect.bottom = h / 2;

            path.rewind();
            path.moveTo(tempRect.left, tempRect.top +1 );
            path.lineTo(tempRect.left, tempRect.bottom);
            path.lineTo(w / 2.0f, h - PADDING);
            path.lineTo(tempRect.right, tempRect.bottom + 1);
            path.lineTo(tempRect.right, tempRect.top +1);
        } else {
            // Example with w 100, h 40: the path runs (P,40), (P,20), (50,P), (100-P,20),
            // (100-P,40), where P is PADDING.
            tempRect.left = 0;
            tempRect.right = w;
            tempRect.top = h / 2;
            tempRect.bottom = h;

            path.rewind();
            path.moveTo(tempRect.left + PADDING, tempRect.bottom);
            path.lineTo(tempRect.left + PADDING, tempRect.top);
            path.lineTo(w/2, PADDING);
            path.lineTo(tempRect.right - PADDING, tempRect.top);
            path.lineTo(tempRect.right - PADDING, tempRect.bottom);
        }

        // The path is closed only for FILL; in stroke style the side along the view edge stays
        // open and is not drawn.
        if (fill)
            path.close();
        canvas.drawPath(path, paint);
    }public void setFillType(Paint.Style aType) {
        // Setting the paint style here keeps the paint in step with fillType, which onDraw reads.
        fillType = aType;
        paint.setStyle(fillType);
        invalidate();
    }

    public Paint.Style getFillType() {
        return fillType;
    }
}
