/*
 * Draws its text turned a quarter turn and swaps width and height when measuring and framing, so
 * that the rotated text fits. Bottom vertical gravity makes the text read bottom-up; any other
 * gravity makes it read top-down. The view with id left_axis_text_view is flagged leftAxis and is
 * given a different frame after each draw.
 */
package com.garnoren.pcmmanager.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.garnoren.pcmmanager.R;

public class VerticalTextView extends AppCompatTextView {
    final boolean topDown;
    public boolean leftAxis = false;

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (this.getId() == R.id.left_axis_text_view){
            leftAxis = true;
        }
        final int gravity = getGravity();
        // Bottom gravity selects bottom-up drawing and is replaced by top, while the horizontal
        // part of the gravity is kept.
        if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) ==
                Gravity.BOTTOM) {
            setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
            topDown = false;
        } else
            topDown = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures as if horizontal with the specs swapped, then reports the result swapped back.
        // For example, text measuring 300 by 40 becomes a 40 by 300 view.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {

        // Keeps the origin and swaps the extents. For example, (0,0,40,300) becomes (0,0,300,40),
        // so the text layout keeps its horizontal size.
        return super.setFrame(l, t, l + (b - t), t + (r - l));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint textPaint = getPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.drawableState = getDrawableState();

        canvas.save();

        // Top-down rotates 90 degrees about the top-right corner; bottom-up rotates -90 degrees
        // about the bottom-left corner.
        if (topDown) {
            canvas.translate(getWidth(), 0);
            canvas.rotate(90);
        } else {
            canvas.translate(0, getHeight());
            canvas.rotate(-90);
        }

        // The padding offset is applied after rotation, so it is measured along the text's own
        // axes.
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        getLayout().draw(canvas);
        canvas.restore();
        if (leftAxis) {
            setFrame(0, 0, 2000, 50);
        }
        else {
            setFrame((int) this.getX(), (int) this.getY(), (int) this.getX() + 2000, (int) this.getY() + 50);
        }
    }
}
