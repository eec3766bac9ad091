/*
 * Custom view that fills itself yellow, draws a small black triangle at the top-left, and draws
 * the text "3" in red centred in the view.
 */
package com.garratec.abctest.CommonClass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class obliqueButton extends View {
    Paint mPaint = null;
    String text = null;
    Rect rect = null;

    public obliqueButton(Context context) {
        super(context);
        mPaint = new Paint();
        rect = new Rect();
        // Overwritten with "3" on every onDraw, so this value never reaches the screen.
        text = "dijfdk";
        initView();
    }

    public obliqueButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        rect = new Rect();
        text = "dijfdk";
        initView();
    }

    private void initView() {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);

        Path path = new Path();
        // The triangle uses fixed pixel coordinates, so it does not scale with the view's size.
        path.moveTo(0, 0);
        path.lineTo(20, 50);
        path.lineTo(15, 50);
        path.close();

        canvas.drawColor(0xffffff00);
        mPaint.setColor(0xff000000);
        canvas.drawPath(path, mPaint);

        mPaint.setColor(0xffff0000);
        mPaint.setTextSize(25);
        text = String.valueOf(3);
        mPaint.getTextBounds(text, 0, text.length(), rect);//获取字体影响范围
        float width = rect.width();
        float height = rect.height();

        // The text bounds centre the text: x = width/2 - textWidth/2, and the baseline sits at
        // height/2 + textHeight/2; e.g. a 100x60 view with 14x18 bounds draws at (43, 39).
        canvas.drawText(text, getWidth() / 2 - width / 2f, getHeight() / 2 + height / 2f, mPaint);
    }
}
