package com.zalbenor.smarttuner.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that draws one drawable in its normal state and another when selected, centred under
 * its text. Callers invalidate it after setSelected so that the other drawable shows.
 */
public class DrawableButton extends Button {
    private Drawable drawable = null;
    private Drawable drawableSelected = null;
    private int sizeDp = 0;

    public DrawableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the drawable of the normal state, and the size in dp of the square that both
     * drawables are drawn in.
     */
    public void setDrawable(Drawable drawable, int sizeDp) {
        this.drawable = drawable;
        this.sizeDp = sizeDp;
    }

    public void setDrawableSelected(Drawable drawableSelected) {
        this.drawableSelected = drawableSelected;
    }

    /**
     * The drawable that matches isSelected(): the selected one when selected and set, otherwise
     * the normal one.
     */
    private Drawable getCurrentDrawable() {
        return (isSelected() && drawableSelected != null) ? drawableSelected : drawable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable current = getCurrentDrawable();
        if (current != null) {
            int size = (int) (sizeDp * getResources().getDisplayMetrics().density);
            int left = (getWidth() - size) / 2;
            int top = (getHeight() - size) / 2;
            current.setBounds(left, top, left + size, top + size);
            current.draw(canvas);
        }
        super.onDraw(canvas);
    }
}
