/*
 * A LinearLayout that paints a styled drawable over the window-inset bands after drawing its
 * children. It reads its attributes from the ScrimInsetsFrameLayout styleable and starts with
 * drawing off. fitSystemWindows records a copy of the insets, enables drawing when a drawable
 * exists, and posts a redraw. draw then paints the top, bottom, left and right bands. The
 * drawable's callback is set while the view is attached and cleared on detach, so the drawable's
 * invalidations redraw this view.
 */
package com.mivorio.dev430593.app578365;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A custom {@link LinearLayout} that draws a scrim in the insets areas around its
 * content.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private Drawable statusBarBackground;

    private InsetsCallback insetsCallback;

    private Rect lastInsets;

    private Rect scrimRect = new Rect();

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        statusBarBackground = a.getDrawable(0 /* index */);
        // The drawable is read before recycling, because the TypedArray must not be used
        // afterwards.
        a.recycle();

        // Drawing stays off until fitSystemWindows supplies insets.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();

        if (lastInsets != null && statusBarBackground != null) {
            int savedCount = canvas.save();
            // Offsetting by the scroll position keeps the bands at the visible edges however the
            // content has scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // top
            scrimRect.set(0, 0, width, lastInsets.top);
            statusBarBackground.setBounds(scrimRect);
            statusBarBackground.draw(canvas);

            // bottom
            scrimRect.set(0, height - lastInsets.bottom, width, height);
            statusBarBackground.setBounds(scrimRect);
            statusBarBackground.draw(canvas);

            // left
            scrimRect.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
            statusBarBackground.setBounds(scrimRect);
            statusBarBackground.draw(canvas);

            // right
            scrimRect.set(width - lastInsets.right, lastInsets.top, width,
                    height - lastInsets.bottom);
            statusBarBackground.setBounds(scrimRect);
            statusBarBackground.draw(canvas);

            canvas.restoreToCount(savedCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy is kept so the stored values are independent of the caller's Rect. Super is
        // skipped, so no padding is applied, and true marks the insets as consumed.
        lastInsets = new Rect(insets);
        setWillNotDraw(statusBarBackground == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (statusBarBackground != null) {
            statusBarBackground.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (statusBarBackground != null) {
            statusBarBackground.setCallback(null);
        }
    }

    /**
     * Stores a callback for inset changes; this layout does not call it.
     */
    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {

    }
}
