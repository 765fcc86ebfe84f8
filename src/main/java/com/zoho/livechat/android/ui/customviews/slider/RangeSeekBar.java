/*
 * Draws a track of evenly spaced tick dots along the bottom of the view, with one or two thumbs,
 * and maps touches to tick indexes. onTouchEvent picks the thumb on the down event, and moveThumb
 * then snaps and clamps that thumb's index on every event of the drag. onDraw paints the track,
 * progress, dots, thumbs and label bubble from leftIndex and rightIndex. All positions come from
 * tickX and nearestTick, which share the same track ends.
 */
package com.zoho.livechat.android.ui.customviews.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Slider over a list of tick labels, with one thumb (mode 1) or two (mode 2). A drag snaps the
 * nearest thumb to the nearest tick; getValues() gives the labels under the thumbs and every change
 * is told to the OnRangeChangedListener. In range mode the thumbs stay at least the range interval
 * (in ticks) apart. With indicator mode 1 the label under a dragged thumb is shown above it.
 */
public class RangeSeekBar extends View {

    public interface OnRangeChangedListener {
        void onRangeChanged(ArrayList<String> values);
    }

    /**
     * A value of 2 means range mode; any other value behaves as a single thumb.
     */
    private int seekBarMode = 1;
    private CharSequence[] ticks = new CharSequence[0];
    /**
     * The minimum gap between the thumbs, counted in ticks.
     */
    private int rangeInterval = 0;
    /**
     * Only the value 1 shows the label bubble.
     */
    private int indicatorShowMode = 0;
    private int indicatorBackgroundColor = Color.DKGRAY;
    private int lineColor = Color.LTGRAY;
    private int progressColor = Color.DKGRAY;
    private int dotColor = Color.GRAY;
    private int dotColorLight = Color.WHITE;
    private int progressHeight;
    private Drawable thumbDrawable;
    /**
     * These are indexes into ticks; in single mode only leftIndex is used.
     */
    private int leftIndex = 0;
    private int rightIndex = 0;
    /** -1 when no thumb is dragged, 0 for the left (or only) thumb, 1 for the right one. */
    private int dragging = -1;
    private OnRangeChangedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressHeight = dp(4);
        paint.setTextSize(dp(12));
    }

    /**
     * Converts dp to pixels, rounded: at density 2.75, 4dp becomes 11px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void setSeekBarMode(int mode) {
        this.seekBarMode = mode;
        invalidate();
    }

    /** Sets the tick labels and puts the thumbs back at the two ends. */
    public void setTickMarkTextArray(CharSequence[] tickMarks) {
        this.ticks = tickMarks == null ? new CharSequence[0] : tickMarks;
        leftIndex = 0;
        // With no ticks both indexes are 0, so getValues, onDraw and onTouchEvent each check for
        // empty ticks first.
        rightIndex = Math.max(0, ticks.length - 1);
        invalidate();
    }

    public void setRangeInterval(float interval) {
        // The cast drops the fraction, so 2.9 becomes 2.
        this.rangeInterval = (int) interval;
    }

    public void setIndicatorShowMode(int mode) {
        this.indicatorShowMode = mode;
    }

    public void setIndicatorBackgroundColor(int color) {
        this.indicatorBackgroundColor = color;
    }

    public void setProgressColor(int lineColor, int progressColor) {
        this.lineColor = lineColor;
        this.progressColor = progressColor;
        invalidate();
    }

    /**
     * The dot and indicator colour setters do not redraw; a new colour shows at the next draw.
     */
    public void setDotColor(int color) {
        this.dotColor = color;
    }

    public void setDotColorLight(int color) {
        this.dotColorLight = color;
    }

    public void setProgressHeight(int height) {
        this.progressHeight = height;
        invalidate();
    }

    public void setThumbDrawable(Drawable drawable) {
        this.thumbDrawable = drawable;
        // The thumb's width sets the view's measured height and the track ends, so a new drawable
        // needs a new layout.
        requestLayout();
        invalidate();
    }

    public void setOnRangeChangeListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    /** The labels under the thumbs: one in single mode, two (low, high) in range mode. */
    public ArrayList<String> getValues() {
        ArrayList<String> values = new ArrayList<>();
        if (ticks.length == 0) {
            return values;
        }
        values.add(String.valueOf(ticks[leftIndex]));
        if (seekBarMode == 2) {
            values.add(String.valueOf(ticks[rightIndex]));
        }
        return values;
    }

    private int thumbSize() {
        if (thumbDrawable != null && thumbDrawable.getIntrinsicWidth() > 0) {
            return thumbDrawable.getIntrinsicWidth();
        }
        // Without a drawable of known width, the thumb is a 20dp circle; the thumb is always
        // treated as square.
        return dp(20);
    }

    private float trackStart() {
        // The track is inset by half a thumb on each side, so a thumb centred on an end tick stays
        // inside the padding.
        return getPaddingLeft() + thumbSize() / 2f;
    }

    private float trackEnd() {
        return getWidth() - getPaddingRight() - thumbSize() / 2f;
    }

    private float tickX(int index) {
        if (ticks.length < 2) {
            return trackStart();
        }
        // Ticks are evenly spaced: a width of 300, no padding and a 20px thumb give a track from
        // 10 to 290. With 5 ticks the step is 70, so tick 2 sits at 150.
        return trackStart() + index * (trackEnd() - trackStart()) / (ticks.length - 1);
    }

    private int nearestTick(float x) {
        if (ticks.length < 2) {
            return 0;
        }
        float step = (trackEnd() - trackStart()) / (ticks.length - 1);
        // Rounds to the closest tick and clamps: on that track, x = 120 gives 110/70 = 1.57, so
        // tick 2. Touches past either end give the end tick.
        int index = Math.round((x - trackStart()) / step);
        return Math.max(0, Math.min(ticks.length - 1, index));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Leaves room for the thumb plus 28dp above it for the label bubble.
        int height = getPaddingTop() + getPaddingBottom() + thumbSize() + dp(28);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The track runs through the thumb's centre at the bottom, leaving the top free for the
        // bubble.
        float centerY = getHeight() - getPaddingBottom() - thumbSize() / 2f;
        float half = progressHeight / 2f;
        paint.setColor(lineColor);
        rect.set(trackStart(), centerY - half, trackEnd(), centerY + half);
        canvas.drawRoundRect(rect, half, half, paint);
        if (ticks.length == 0) {
            return;
        }
        // Single mode fills from the track start to the thumb; range mode fills between the two
        // thumbs.
        float from = seekBarMode == 2 ? tickX(leftIndex) : trackStart();
        float to = seekBarMode == 2 ? tickX(rightIndex) : tickX(leftIndex);
        paint.setColor(progressColor);
        rect.set(from, centerY - half, to, centerY + half);
        canvas.drawRoundRect(rect, half, half, paint);
        for (int i = 0; i < ticks.length; i++) {
            float x = tickX(i);
            paint.setColor(x >= from && x <= to ? dotColorLight : dotColor);
            canvas.drawCircle(x, centerY, half, paint);
        }
        drawThumb(canvas, leftIndex, centerY);
        if (seekBarMode == 2) {
            drawThumb(canvas, rightIndex, centerY);
        }
        if (indicatorShowMode == 1 && dragging >= 0) {
            int index = dragging == 0 ? leftIndex : rightIndex;
            String label = String.valueOf(ticks[index]);
            float textWidth = paint.measureText(label);
            float x = tickX(index);
            // The bubble sits 4dp above the thumb, 22dp high and 6dp wider than the text on each
            // side, and the text baseline is 7dp above its bottom.
            float bottom = centerY - thumbSize() / 2f - dp(4);
            paint.setColor(indicatorBackgroundColor);
            rect.set(x - textWidth / 2 - dp(6), bottom - dp(22), x + textWidth / 2 + dp(6), bottom);
            canvas.drawRoundRect(rect, dp(4), dp(4), paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(label, x - textWidth / 2, bottom - dp(7), paint);
        }
    }

    private void drawThumb(Canvas canvas, int index, float centerY) {
        int size = thumbSize();
        int x = Math.round(tickX(index) - size / 2f);
        int y = Math.round(centerY - size / 2f);
        if (thumbDrawable != null) {
            thumbDrawable.setBounds(x, y, x + size, y + size);
            thumbDrawable.draw(canvas);
        } else {
            paint.setColor(progressColor);
            canvas.drawCircle(x + size / 2f, centerY, size / 2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the parent have the events when the bar is disabled or has no
        // ticks.
        if (!isEnabled() || ticks.length == 0) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The thumb nearer the touch takes the drag, and a tie goes to the left thumb.
                if (seekBarMode == 2 && Math.abs(x - tickX(rightIndex)) < Math.abs(x - tickX(leftIndex))) {
                    dragging = 1;
                } else if (seekBarMode == 2 && leftIndex == rightIndex && x > tickX(leftIndex)) {
                    dragging = 1;
                } else {
                    dragging = 0;
                }
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // The down event itself snaps the chosen thumb to the touched tick.
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                moveThumb(x);
                // Clearing dragging hides the bubble on the redraw below.
                dragging = -1;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    private void moveThumb(float x) {
        // Moves without a preceding down change nothing.
        if (dragging < 0) {
            return;
        }
        int index = nearestTick(x);
        int changed;
        if (seekBarMode != 2) {
            changed = leftIndex;
            leftIndex = index;
        } else if (dragging == 0) {
            changed = leftIndex;
            // The left index stays between 0 and rightIndex minus the interval: with rightIndex 4
            // and interval 2, a touch at tick 3 leaves it at 2.
            leftIndex = Math.max(0, Math.min(index, rightIndex - rangeInterval));
            index = leftIndex;
        } else {
            changed = rightIndex;
            // The right index stays between leftIndex plus the interval and the last tick.
            rightIndex = Math.min(ticks.length - 1, Math.max(index, leftIndex + rangeInterval));
            index = rightIndex;
        }
        invalidate();
        // changed holds the old index and index the clamped new one, so the listener is told only
        // when a thumb has actually moved to another tick.
        if (changed != index && listener != null) {
            listener.onRangeChanged(getValues());
        }
    }
}
