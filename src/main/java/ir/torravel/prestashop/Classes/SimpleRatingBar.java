/*
 * Draws a row of five stars and, unless it is an indicator or disabled, turns touches into a
 * whole-star rating kept within 0..5. onMeasure asks for 20dp stars with 4dp gaps. onDraw and
 * ratingAt both derive the real star size and start position from the laid-out size, padding and
 * gravity, so a touch maps to the star drawn under it. Each star is painted in the background
 * colour, then clipped to its rated fraction and painted again in the fill colour; the pressed
 * colours apply while a finger is down.
 */
package ir.torravel.prestashop.Classes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Five stars drawn with a Path: the background colour for the empty part, the fill colour for the
 * rated part (fractions are drawn partly filled). Unless it is an indicator (XML attribute
 * isIndicator="true", any namespace), touching it sets a whole-star rating.
 */
public class SimpleRatingBar extends View {

    public enum Gravity { Left, Right }

    private static final int STARS = 5;

    /**
     * Always within 0..STARS after clamp; for example, 3.5 draws three full stars and half of the
     * fourth.
     */
    private float rating = 0;
    private boolean indicator = false;
    /**
     * True from a down or move until the up or cancel; it swaps in the pressed colour pair.
     */
    private boolean pressed = false;
    private int starBackgroundColor = Color.LTGRAY;
    private int pressedStarBackgroundColor = Color.LTGRAY;
    private int fillColor = Color.parseColor("#FFC107");
    private int pressedFillColor = Color.parseColor("#FFA000");
    private Gravity gravity = Gravity.Left;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path starPath = new Path();

    public SimpleRatingBar(Context context) {
        super(context);
        paint.setStyle(Paint.Style.FILL);
    }

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        // Attributes are matched by their local name only, so any namespace prefix works; values
        // that cannot be read fall back to false or 0.
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("isIndicator".equals(name) || "srb_isIndicator".equals(name))
                    indicator = attrs.getAttributeBooleanValue(i, false);
                else if ("rating".equals(name) || "srb_rating".equals(name))
                    rating = clamp(attrs.getAttributeFloatValue(i, 0));
            }
        }
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = clamp(rating);
        invalidate();
    }

    public void setStarBackgroundColor(int color) {
        starBackgroundColor = color;
        invalidate();
    }

    public void setPressedStarBackgroundColor(int color) {
        pressedStarBackgroundColor = color;
        invalidate();
    }

    public void setFillColor(int color) {
        fillColor = color;
        invalidate();
    }

    public void setPressedFillColor(int color) {
        pressedFillColor = color;
        invalidate();
    }

    /**
     * Right: the stars fill from the right (for right-to-left layouts).
     */
    public void setGravity(Gravity gravity) {
        this.gravity = gravity == null ? Gravity.Left : gravity;
        invalidate();
    }

    /**
     * NaN and negative values give 0, and values above 5 give 5; for example, 7.2 gives 5.
     */
    private static float clamp(float value) {
        if (Float.isNaN(value) || value < 0) return 0;
        return Math.min(value, STARS);
    }

    private float spacing() {
        // For example, at density 2 the gap is 8px.
        return 4 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int starSize = Math.round(20 * density);
        // At density 2 the star is 40px, so 5*40 + round(8*4) = 232px plus padding; resolveSize
        // lets an exact or at-most size from the parent win.
        int desiredWidth = starSize * STARS + Math.round(spacing() * (STARS - 1)) + getPaddingLeft() + getPaddingRight();
        int desiredHeight = starSize + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    private float starSize() {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The largest star that fits the inner height and a fifth of the inner width left after
        // four gaps; for example, 232 by 40 at density 2 gives min(40, (232-32)/5) = 40. It is
        // never negative.
        return Math.max(0, Math.min(height, (width - spacing() * (STARS - 1)) / STARS));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = starSize();
        if (size <= 0) return;
        float gap = spacing();
        float total = size * STARS + gap * (STARS - 1);
        // Centres the row vertically within the padding; for Right the row ends at the right
        // padding.
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        float startX = gravity == Gravity.Right ? getWidth() - getPaddingRight() - total : getPaddingLeft();
        int background = pressed ? pressedStarBackgroundColor : starBackgroundColor;
        int fill = pressed ? pressedFillColor : fillColor;

        for (int i = 0; i < STARS; i++) {
            // With Right gravity the first (filled) star is the rightmost one.
            int slot = gravity == Gravity.Right ? STARS - 1 - i : i;
            float left = startX + slot * (size + gap);
            buildStar(left, top, size);

            paint.setColor(background);
            canvas.drawPath(starPath, paint);

            // The rated part of star i, from 0 to 1; rating 3.5 gives 1 for stars 0..2, 0.5 for
            // star 3 and 0 for star 4.
            float part = Math.max(0, Math.min(1, rating - i));
            if (part > 0) {
                // save and restore keep each clip from cutting later stars; for Right the kept
                // strip is on the star's right side, so fractions grow from the right.
                canvas.save();
                if (gravity == Gravity.Right)
                    canvas.clipRect(left + size * (1 - part), top, left + size, top + size);
                else
                    canvas.clipRect(left, top, left + size * part, top + size);
                paint.setColor(fill);
                canvas.drawPath(starPath, paint);
                canvas.restore();
            }
        }
    }

    /**
     * Ten points alternate between half the size and 0.45 of that, 36 degrees apart from straight
     * up. The centre moves down 5% because the top point reaches the box edge while the lower
     * points reach only about 0.81 of the radius below the centre.
     */
    private void buildStar(float left, float top, float size) {
        starPath.reset();
        float cx = left + size / 2;
        float cy = top + size / 2 + size * 0.05f;
        float outer = size / 2;
        float inner = outer * 0.45f;
        for (int k = 0; k < 10; k++) {
            double angle = Math.PI / 5 * k - Math.PI / 2;
            float r = (k % 2 == 0) ? outer : inner;
            float x = cx + (float) (r * Math.cos(angle));
            float y = cy + (float) (r * Math.sin(angle));
            if (k == 0) starPath.moveTo(x, y);
            else starPath.lineTo(x, y);
        }
        starPath.close();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Indicators and disabled views fall through to the default handling and never change the
        // rating.
        if (indicator || !isEnabled()) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Down and move both set the rating, so dragging along the row follows the finger.
                pressed = true;
                setRating(ratingAt(event.getX()));
                return true;
            case MotionEvent.ACTION_UP:
                pressed = false;
                setRating(ratingAt(event.getX()));
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Cancel restores the normal colours but keeps the rating reached while dragging.
                pressed = false;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Whole stars: touching anywhere on star n gives rating n.
     */
    private float ratingAt(float x) {
        float size = starSize();
        // Before layout there is no star size, so the current rating is kept.
        if (size <= 0) return rating;
        float gap = spacing();
        float total = size * STARS + gap * (STARS - 1);
        float startX = gravity == Gravity.Right ? getWidth() - getPaddingRight() - total : getPaddingLeft();
        float offset = gravity == Gravity.Right ? (startX + total) - x : x - startX;
        if (offset <= 0) return 0;
        // ceil turns any point on star n, or in the gap after it, into n; with size 40 and gap 8,
        // an offset of 50 gives ceil(50/48) = 2, and touches past the row clamp to 5.
        int stars = (int) Math.ceil(offset / (size + gap));
        return clamp(stars);
    }
}
