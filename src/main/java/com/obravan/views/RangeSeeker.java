/*
 * Keeps each thumb as a fraction in normalizedMin and normalizedMax and converts it three ways: to
 * pixels for drawing and hit testing, from touch x while dragging, and to typed values for the
 * listener. On ACTION_DOWN, thumbAt picks the thumb that the later MOVE and UP events drive
 * through trackTouch. Those events notify the listener. The public setters clamp and redraw
 * without notifying.
 */
package com.obravan.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A slider with two thumbs that picks a range between an absolute minimum and maximum. Values
 * keep the number type of the bounds (Integer, Long, Float, otherwise Double). The listener hears
 * about a change when a thumb is released, and while dragging if setNotifyWhileDragging(true).
 */
public class RangeSeeker<T extends Number> extends View {

    /**
     * The values are rebuilt from fractions, so Integer and Long bounds give rounded numbers that
     * can differ from what a setter was given.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeeker<?> bar, T minValue, T maxValue);
    }

    /**
     * pressedThumb holds one of these; THUMB_NONE means no drag is in progress and MOVE, UP and
     * CANCEL do nothing.
     */
    private static final int THUMB_NONE = 0;
    private static final int THUMB_MIN = 1;
    private static final int THUMB_MAX = 2;

    private static final int COLOR_TRACK = 0xFFBDBDBD;
    private static final int COLOR_ACTIVE = 0xFF1E88E5;
    private static final int COLOR_THUMB = 0xFFFFFFFF;

    /**
     * absoluteMinValue is kept only for its runtime type, which normalizedToValue uses to choose
     * the boxed type; the bounds are kept as doubles for arithmetic.
     */
    private final T absoluteMinValue;
    private final double absoluteMin;
    private final double absoluteMax;

    /**
     * Thumb positions as fractions of the track, 0 at the left end and 1 at the right end.
     */
    private double normalizedMin = 0d;
    /**
     * Every write keeps normalizedMin <= normalizedMax, so the thumbs never cross.
     */
    private double normalizedMax = 1d;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * thumbRadius also insets both track ends, so a thumb at 0 or 1 is drawn fully inside the
     * view; density 2 gives 24px.
     */
    private final float thumbRadius;
    private final float lineHeight;
    /**
     * Used only when the parent leaves the width UNSPECIFIED.
     */
    private final int defaultWidth;

    private int pressedThumb = THUMB_NONE;
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeeker(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMin = absoluteMinValue.doubleValue();
        this.absoluteMax = absoluteMaxValue.doubleValue();

        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 12 * density;
        lineHeight = 4 * density;
        defaultWidth = (int) (200 * density);
        setFocusable(true);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    /**
     * Moves the left thumb without notifying the listener. It never passes the right thumb.
     */
    public void setSelectedMinValue(T value) {
        // With bounds 0..100 and the right thumb at 0.4, setSelectedMinValue(60) gives 0.6, which
        // is clamped to 0.4.
        normalizedMin = Math.min(valueToNormalized(value), normalizedMax);
        invalidate();
    }

    /**
     * Moves the right thumb without notifying the listener. It never passes the left thumb.
     */
    public void setSelectedMaxValue(T value) {
        normalizedMax = Math.max(valueToNormalized(value), normalizedMin);
        invalidate();
    }

    private double valueToNormalized(T value) {
        // Equal bounds would divide by zero, so every value maps to the left end.
        if (absoluteMax == absoluteMin) {
            return 0d;
        }
        // With bounds 10..50, value 20 gives (20-10)/40 = 0.25; values outside the bounds are
        // clamped to 0 or 1.
        double normalized = (value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin);
        return Math.max(0d, Math.min(1d, normalized));
    }

    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        double value = absoluteMin + normalized * (absoluteMax - absoluteMin);
        if (absoluteMinValue instanceof Integer) {
            // With bounds 0..10, a fraction of 0.37 gives 3.7, which rounds to 4.
            return (T) Integer.valueOf((int) Math.round(value));
        } else if (absoluteMinValue instanceof Long) {
            return (T) Long.valueOf(Math.round(value));
        } else if (absoluteMinValue instanceof Float) {
            return (T) Float.valueOf((float) value);
        }
        return (T) Double.valueOf(value);
    }

    private float normalizedToScreen(double normalized) {
        // With width 200 and radius 12, a fraction of 0 maps to x 12, 0.5 to 100 and 1 to 188.
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double screenToNormalized(float x) {
        float width = getWidth() - 2 * thumbRadius;
        // Before layout getWidth() is 0 and the usable width is negative, so 0 is returned instead
        // of dividing by it.
        if (width <= 0) {
            return 0d;
        }
        double normalized = (x - thumbRadius) / width;
        return Math.max(0d, Math.min(1d, normalized));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = defaultWidth;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        // The default height is twice the thumb diameter. EXACTLY replaces it, and AT_MOST only
        // shrinks it.
        int height = (int) (4 * thumbRadius);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float minX = normalizedToScreen(normalizedMin);
        float maxX = normalizedToScreen(normalizedMax);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(COLOR_TRACK);
        // The grey track is drawn first, then the active segment between the thumbs, then the
        // thumbs; this order puts each layer above the one before.
        canvas.drawRect(thumbRadius, centerY - lineHeight / 2, getWidth() - thumbRadius, centerY + lineHeight / 2, paint);

        paint.setColor(COLOR_ACTIVE);
        canvas.drawRect(minX, centerY - lineHeight / 2, maxX, centerY + lineHeight / 2, paint);

        drawThumb(canvas, minX, centerY, pressedThumb == THUMB_MIN);
        drawThumb(canvas, maxX, centerY, pressedThumb == THUMB_MAX);
    }

    private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(pressed ? COLOR_ACTIVE : COLOR_THUMB);
        // The fill and the ring share one Paint, so style, width and colour are set again on each
        // call. The stroke is centred on radius thumbRadius - lineHeight/2 and is lineHeight/2
        // wide, so its outer edge ends at thumbRadius - lineHeight/4.
        canvas.drawCircle(x, y, thumbRadius - lineHeight / 2, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineHeight / 2);
        paint.setColor(COLOR_ACTIVE);
        canvas.drawCircle(x, y, thumbRadius - lineHeight / 2, paint);
    }

    /**
     * The thumb under x, or the nearer one when both are in reach. When the thumbs sit on top of
     * each other, the one that can still move away from its end of the track is taken.
     */
    private int thumbAt(float x) {
        // A thumb is in reach within 1.5 radii of its centre; a radius of 12px gives 18px.
        float minDistance = Math.abs(x - normalizedToScreen(normalizedMin));
        float maxDistance = Math.abs(x - normalizedToScreen(normalizedMax));
        float reach = thumbRadius * 1.5f;
        boolean minInReach = minDistance <= reach;
        boolean maxInReach = maxDistance <= reach;
        if (minInReach && maxInReach) {
            if (minDistance == maxDistance) {
                // Thumbs that overlap are measured from the same x, so they tie. If both are at
                // 1.0 the min thumb is taken because only it can move, and if both are at 0 the
                // max thumb is taken.
                return normalizedMin > 0.5d ? THUMB_MIN : THUMB_MAX;
            }
            return minDistance < maxDistance ? THUMB_MIN : THUMB_MAX;
        } else if (minInReach) {
            return THUMB_MIN;
        } else if (maxInReach) {
            return THUMB_MAX;
        }
        return THUMB_NONE;
    }

    private void trackTouch(MotionEvent event) {
        double normalized = screenToNormalized(event.getX());
        if (pressedThumb == THUMB_MIN) {
            // A thumb dragged past the other one stops at the other's position.
            normalizedMin = Math.min(normalized, normalizedMax);
        } else if (pressedThumb == THUMB_MAX) {
            normalizedMax = Math.max(normalized, normalizedMin);
        }
        invalidate();
    }

    private void notifyListener() {
        if (listener != null) {
            // Both values are sent, even when only one thumb moved.
            listener.onRangeSeekBarValuesChanged(this, normalizedToValue(normalizedMin), normalizedToValue(normalizedMax));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = thumbAt(event.getX());
                if (pressedThumb == THUMB_NONE) {
                    // A touch that misses both thumbs goes to View's default handling;
                    // pressedThumb stays THUMB_NONE, so the rest of the gesture is ignored here.
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                // Keeps a scrolling list around the slider from taking over the drag.
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != THUMB_NONE) {
                    trackTouch(event);
                    if (notifyWhileDragging) {
                        notifyListener();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pressedThumb != THUMB_NONE) {
                    // The UP position is applied before release, and the listener is notified even
                    // if the thumb never moved.
                    trackTouch(event);
                    pressedThumb = THUMB_NONE;
                    setPressed(false);
                    invalidate();
                    notifyListener();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel keeps the position from the last MOVE but still notifies the listener.
                if (pressedThumb != THUMB_NONE) {
                    pressedThumb = THUMB_NONE;
                    setPressed(false);
                    invalidate();
                    notifyListener();
                }
                break;
            default:
                break;
        }
        // Every event is consumed, so the view keeps receiving the rest of the gesture.
        return true;
    }
}
