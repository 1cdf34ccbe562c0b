/*
 * RelativeLayout that paints a drawable over the system window insets: fitSystemWindows records
 * them and switches drawing on, and draw covers the top, bottom, left and right edges with that
 * drawable above the children. The drawable is read from the insetForeground attribute of the
 * ScrimInsetsFrameLayout styleable; with none, only the children show.
 */
package com.mivorio.dev603083.app843183;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    @SuppressWarnings("unused")
    private InsetsCallback insetsCallback;

    /**
     * From insetForeground; while null, draw paints no strips.
     */
    private Drawable scrimDrawable;
    private Rect insets;
    private Rect tempRect = new Rect();

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrim(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrim(context, attrs, defStyle);
    }

    private void initScrim(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        // Drawing is off until fitSystemWindows runs, so the framework may skip this view's draw
        // while there are no insets.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Translating by the scroll offset pins the strips to the view's visible edges;
            // restoreToCount puts the canvas back.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempRect.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Bottom
            tempRect.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Left
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Right
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy is kept for draw; returning true consumes the insets so children are not padded
        // for them, and drawing is turned on only when a drawable exists.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // With the callback set, an animated drawable can invalidate this view;
        // onDetachedFromWindow clears it so the drawable drops its reference to the view.
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {

    }
}
