/*
 * Draws one small view per ViewPager page in a horizontal or vertical row and marks the current
 * page. Setup reads XML attributes, then initAnimators fills in default sizes and loads four
 * animators. No dots exist until setViewPager runs: it builds them with createIndicators and
 * registers pageChangeListener. On each page change the old dot gets the unselected drawable and a
 * reversed animation, the new dot gets the selected drawable and the forward one, and lastPosition
 * records which child is selected. The data set observer rebuilds every dot when the adapter's
 * page count changes.
 */
package ir.torravel.prestashop.Classes;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ir.torravel.R;

public class CircleIndicator extends LinearLayout {

    /**
     * Default width, height and margin in dp, used wherever one of them is still negative.
     */
    private static final int DEFAULT_INDICATOR_WIDTH = 5;

    private ViewPager viewPager;

    /**
     * A value of -1 means unset; initAnimators replaces any negative value with the pixel size of
     * DEFAULT_INDICATOR_WIDTH.
     */
    private int indicatorMargin = -1;
    private int indicatorWidth = -1;
    private int indicatorHeight = -1;

    private int animatorRes = R.animator.scale_with_alpha;
    /**
     * Zero means there is no separate reverse resource, so the unselected animators play
     * animatorRes backwards through ReverseInterpolator.
     */
    private int animatorInRes = 0;

    /**
     * Played by onPageSelected: previousAnimator on the dot being left, nextAnimator on the newly
     * selected dot.
     */
    private Animator previousAnimator;
    private Animator nextAnimator;

    //selected, zero duration
    private Animator selectedAnimator;
    //unselected, zero duration
    private Animator unselectedAnimator;

    private int selectedDrawableRes = R.drawable.white_radius;
    private int unselectedDrawableRes = R.drawable.white_radius;

    /**
     * Child index of the dot shown as selected, or -1 when none is tracked; onPageSelected reads
     * it to find the dot to reset.
     */
    private int lastPosition = -1;

    public CircleIndicator(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating, e.g. 5 dp at density 2.75 gives
     * 13.75 + 0.5 = 14.25, so 14 px.
     */
    private int dpToPx(float dp) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Removes every existing dot and adds count new ones in page order, so child index i stands
     * for page i. The pager must have an adapter. The same selected and unselected animator
     * objects are reused for every dot.
     */
    private void createIndicators() {
        removeAllViews();

        final PagerAdapter adapter = viewPager.getAdapter();
        final int count = adapter.getCount();
        // With zero pages the layout is left empty.
        if (count <= 0) {
            return;
        }

        final int currentItem = viewPager.getCurrentItem();
        final int orientation = getOrientation();

        for (int i = 0; i < count; i++) {
            int drawableRes;
            Animator animator;
            if (currentItem == i) {
                drawableRes = selectedDrawableRes;
                animator = selectedAnimator;
            } else {
                drawableRes = unselectedDrawableRes;
                animator = unselectedAnimator;
            }
            addIndicator(orientation, drawableRes, animator);
        }
    }

    /**
     * Adds one dot with the configured size and margins, then plays the given animator on it; a
     * running animator is ended first so it is not retargeted mid-run.
     */
    private void addIndicator(
            int orientation, final int backgroundDrawableId, Animator animator) {
        if (animator.isRunning()) {
            animator.end();
            animator.cancel();
        }

        View indicator = new View(getContext());
        indicator.setBackgroundResource(backgroundDrawableId);
        addView(indicator, indicatorWidth, indicatorHeight);
        final LayoutParams lp = (LayoutParams) indicator.getLayoutParams();
        // The configured margin applies along the row, and a fixed 4 dp applies across it, so
        // horizontal dots get 4 dp above and below.
        if (orientation == HORIZONTAL) {
            lp.leftMargin = indicatorMargin;
            lp.rightMargin = indicatorMargin;
            lp.topMargin = dpToPx(4);
            lp.bottomMargin = dpToPx(4);
        } else {
            lp.leftMargin = dpToPx(4);
            lp.rightMargin = dpToPx(4);
            lp.topMargin = indicatorMargin;
            lp.bottomMargin = indicatorMargin;
        }
        indicator.setLayoutParams(lp);

        // The animator is shared across dots, so each call moves its target to the newest view
        // before starting it.
        animator.setTarget(indicator);
        animator.start();
    }

    /**
     * Fills unset values with defaults and builds fresh animators from the current resource ids.
     * Each of the four animators is loaded separately so they can run on different dots at the
     * same time.
     */
    private void initAnimators(Context context) {
        indicatorWidth = (indicatorWidth < 0) ? dpToPx(DEFAULT_INDICATOR_WIDTH) : indicatorWidth;
        indicatorHeight = (indicatorHeight < 0) ? dpToPx(DEFAULT_INDICATOR_WIDTH) : indicatorHeight;
        indicatorMargin = (indicatorMargin < 0) ? dpToPx(DEFAULT_INDICATOR_WIDTH) : indicatorMargin;
        // A zero animator resource falls back to the built-in scale animation.
        animatorRes = (animatorRes == 0) ? R.animator.scale_with_alpha : animatorRes;

        nextAnimator = loadDefaultAnimator(context);
        selectedAnimator = loadDefaultAnimator(context);
        // With zero duration, createIndicators shows the selected look without a visible
        // transition.
        selectedAnimator.setDuration(0);

        previousAnimator = loadInterpolatedAnimator(context);
        unselectedAnimator = loadInterpolatedAnimator(context);
        unselectedAnimator.setDuration(0);

        selectedDrawableRes = (selectedDrawableRes == 0) ? R.drawable.white_radius : selectedDrawableRes;
        // With no unselected drawable, unselected dots reuse the selected drawable.
        unselectedDrawableRes = (unselectedDrawableRes == 0) ? selectedDrawableRes : unselectedDrawableRes;
    }

    /**
     * With null attrs every field keeps its initializer value, and initAnimators later fills the
     * sizes.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleIndicator);

        indicatorWidth = typedArray.getDimensionPixelSize(R.styleable.CircleIndicator_ci_width, -1);
        indicatorHeight = typedArray.getDimensionPixelSize(R.styleable.CircleIndicator_ci_height, -1);
        indicatorMargin = typedArray.getDimensionPixelSize(R.styleable.CircleIndicator_ci_margin, -1);

        animatorRes = typedArray.getResourceId(R.styleable.CircleIndicator_ci_animator, R.animator.scale_with_alpha);
        animatorInRes = typedArray.getResourceId(R.styleable.CircleIndicator_ci_animator_reverse, 0);

        selectedDrawableRes = typedArray.getResourceId(R.styleable.CircleIndicator_ci_drawable, R.drawable.white_radius);
        unselectedDrawableRes = typedArray.getResourceId(R.styleable.CircleIndicator_ci_drawable_unselected, selectedDrawableRes);

        int orientation = typedArray.getInt(R.styleable.CircleIndicator_ci_orientation, -1);
        // Any value other than VERTICAL, including the -1 used when the attribute is absent, gives
        // a horizontal row.
        setOrientation(orientation == VERTICAL ? VERTICAL : HORIZONTAL);

        int gravity = typedArray.getInt(R.styleable.CircleIndicator_ci_gravity, -1);
        // A negative or absent gravity centers the dots.
        setGravity(gravity >= 0 ? gravity : Gravity.CENTER);

        // The TypedArray must not be read after it is recycled.
        typedArray.recycle();
    }

    /**
     * Builds the animator for a dot that loses selection: the reverse resource if one is set,
     * otherwise animatorRes played backwards.
     */
    private Animator loadInterpolatedAnimator(Context context) {
        Animator animator;
        if (animatorInRes == 0) {
            animator = AnimatorInflater.loadAnimator(context, animatorRes);
            animator.setInterpolator(new ReverseInterpolator());
        } else {
            animator = AnimatorInflater.loadAnimator(context, animatorInRes);
        }
        return animator;
    }

    /**
     * readAttributes must run first so initAnimators only fills in what XML left unset.
     */
    private void init(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);
        initAnimators(context);
    }

    private Animator loadDefaultAnimator(Context context) {
        return AnimatorInflater.loadAnimator(context, animatorRes);
    }

    /**
     * Passes the default animator and drawable resources, so any custom resources set earlier are
     * replaced.
     */
    public void setIndicatorSizes(int width, int height, int margin) {
        configure(width, height, margin, R.animator.scale_with_alpha, 0, R.drawable.white_radius, R.drawable.white_radius);
    }

    /**
     * Replaces every size and resource, then reloads the animators. Dots already on screen keep
     * their old look until createIndicators runs again, through setViewPager or a change in page
     * count. Negative sizes and zero resources fall back to defaults.
     */
    public void configure(final int newIndicatorWidth,
                          final int newIndicatorHeight,
                          final int newIndicatorMargin,
                          final int newAnimatorRes,
                          final int newAnimatorInRes,
                          final int newIndicatorBackgroundId,
                          final int newIndicatorUnselectedBackgroundId) {

        this.indicatorWidth = newIndicatorWidth;
        this.indicatorHeight = newIndicatorHeight;
        this.indicatorMargin = newIndicatorMargin;

        this.animatorRes = newAnimatorRes;
        this.animatorInRes = newAnimatorInRes;

        this.selectedDrawableRes = newIndicatorBackgroundId;
        this.unselectedDrawableRes = newIndicatorUnselectedBackgroundId;

        initAnimators(getContext());
    }

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            if (viewPager.getAdapter() == null || viewPager.getAdapter().getCount() <= 0) {
                return;
            }

            // Ending a running animator before reuse puts its current target in the final state,
            // so that dot is not left half animated.
            if (previousAnimator.isRunning()) {
                previousAnimator.end();
                previousAnimator.cancel();
            }
            if (nextAnimator.isRunning()) {
                nextAnimator.end();
                nextAnimator.cancel();
            }

            // A lastPosition of -1 means there is no earlier dot to reset; the null check covers
            // indexes beyond the current dot count.
            if (lastPosition >= 0) {
                View previousIndicator = getChildAt(lastPosition);
                if (previousIndicator != null) {
                    //set unselected
                    previousIndicator.setBackgroundResource(unselectedDrawableRes);
                    previousAnimator.setTarget(previousIndicator);
                    previousAnimator.start();
                }
            }
            View selectedIndicator = getChildAt(position);
            if (selectedIndicator != null) {
                //set selected
                selectedIndicator.setBackgroundResource(selectedDrawableRes);
                nextAnimator.setTarget(selectedIndicator);
                nextAnimator.start();
            }
            lastPosition = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Maps animation progress p to |1 − p|, so the animation plays backwards: 0 becomes 1, 0.25
     * becomes 0.75, and 1 becomes 0.
     */
    private class ReverseInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float value) {
            return Math.abs(1.0f - value);
        }
    }

    /**
     * Removing the listener before adding it keeps a repeated call from registering it twice;
     * throws NullPointerException if setViewPager has not run.
     */
    @Deprecated
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        if (viewPager == null) {
            throw new NullPointerException("can not find Viewpager , setViewPager first");
        }
        viewPager.removeOnPageChangeListener(listener);
        viewPager.addOnPageChangeListener(listener);
    }

    /**
     * A null pager or adapter leaves the existing dots as they are. Otherwise the dots are
     * rebuilt, the page listener is registered once, and selection is replayed for the current
     * page so lastPosition points at it.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        if (this.viewPager != null && this.viewPager.getAdapter() != null) {
            // Cleared so onPageSelected does not reset a dot index left over from an earlier
            // pager.
            lastPosition = -1;
            createIndicators();
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
            this.viewPager.addOnPageChangeListener(pageChangeListener);
            pageChangeListener.onPageSelected(this.viewPager.getCurrentItem());
        }
    }

    /**
     * Runs only after the object from getDataSetObserver is registered with the adapter.
     */
    private DataSetObserver dataSetObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            super.onChanged();
            if (viewPager == null) {
                return;
            }
            int newCount = viewPager.getAdapter().getCount();
            int currentCount = getChildCount();
            // When the count is unchanged nothing is rebuilt, even if the pages' content changed.
            if (newCount == currentCount) {
                return;
            } else if (lastPosition < newCount) {
                lastPosition = viewPager.getCurrentItem();
            } else {
                lastPosition = -1;
            }
            createIndicators();
        }

    };

    public DataSetObserver getDataSetObserver() {
        return dataSetObserver;
    }
}
