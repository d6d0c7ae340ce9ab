/*
 * Ring progress view: each setter stores its value and calls invalidate, and onDraw paints a full
 * background ring, an arc for the progress starting at the top and running clockwise, and the
 * percentage as centred text. Text size and arc colour stay 0 until their setters are called.
 */
package com.bribetor.iflow.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 环形进度条，中间显示百分比
 */
public class CircleProgress extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;
    private int finishedColor;
    private float textSize;

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        invalidate();
    }

    public void setFinishedColor(int finishedColor) {
        this.finishedColor = finishedColor;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a twelfth of the shorter side: a 240x240 view gets 20 px, and the ring is
        // inset by that much so the stroke stays inside the view.
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        RectF ring = new RectF(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        // One Paint draws every part, so style and colour are reset before each.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(0xFFDDDDDD);
        canvas.drawArc(ring, 0, 360, false, paint);
        paint.setColor(finishedColor);
        // The sweep is capped at 100%: progress 30 gives 108 degrees, 150 gives a full ring while
        // the text still reads 150%.
        canvas.drawArc(ring, -90, 360f * Math.min(progress, 100) / 100, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF333333);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(progress + "%", getWidth() / 2f, (getHeight() + textSize) / 2.5f, paint);
    }
}
