// Stand-in for PageIndicatorView (com.rd), not served by any registry: only the members this app calls.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.rd.animation.type.AnimationType;

/**
 * A row of {@code count} dots, the one at {@code selection} in the selected colour. Radius and the gap between
 * dots are in dp. Hooked to a ViewPager it follows the selected page; with the SLIDE animation and interactive
 * animation on, the selected dot slides along with the page scroll. With dynamic count on, the count is taken
 * from the pager's adapter when hooked.
 */
public class PageIndicatorView extends View implements ViewPager.OnPageChangeListener {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count;
    private int selection;
    private int radiusDp = 6;
    private int spacingDp = 8;
    private int selectedColor = Color.WHITE;
    private int unselectedColor = Color.LTGRAY;
    private AnimationType animationType;
    private boolean dynamicCount;
    private boolean interactiveAnimation;
    private ViewPager viewPager;
    // Where the selected dot is drawn while the pager scrolls: page index plus fraction toward the next one.
    private int scrollPosition;
    private float scrollOffset;

    public PageIndicatorView(Context context) {
        super(context);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = Math.max(count, 0);
        if (selection >= this.count) {
            setSelection(Math.max(this.count - 1, 0));
        }
        requestLayout();
        invalidate();
    }

    public int getSelection() {
        return selection;
    }

    public void setSelection(int selection) {
        this.selection = Math.max(0, Math.min(selection, count - 1));
        scrollPosition = this.selection;
        scrollOffset = 0f;
        invalidate();
    }

    public int getRadius() {
        return radiusDp;
    }

    public void setRadius(int radiusDp) {
        this.radiusDp = radiusDp;
        requestLayout();
        invalidate();
    }

    /** The gap between two dots, in dp. */
    public void setPadding(int paddingDp) {
        this.spacingDp = paddingDp;
        requestLayout();
        invalidate();
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    public void setUnselectedColor(int color) {
        unselectedColor = color;
        invalidate();
    }

    public void setAnimationType(AnimationType type) {
        animationType = type;
    }

    public void setDynamicCount(boolean dynamicCount) {
        this.dynamicCount = dynamicCount;
    }

    public void setInteractiveAnimation(boolean interactive) {
        interactiveAnimation = interactive;
    }

    /** Follows {@code pager}'s page changes from now on, starting at its current page. */
    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        if (pager == null) {
            return;
        }
        pager.addOnPageChangeListener(this);
        PagerAdapter adapter = pager.getAdapter();
        // The count is read once in this stub; the library's dynamic count also follows later
        // changes of the adapter.
        if (dynamicCount && adapter != null) {
            setCount(adapter.getCount());
        }
        setSelection(pager.getCurrentItem());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (animationType == AnimationType.SLIDE && interactiveAnimation) {
            scrollPosition = position;
            scrollOffset = positionOffset;
            invalidate();
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The selected dot jumps to the page in this stub; the library animates the move by the
        // set animation type.
        setSelection(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private int px(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int diameter = 2 * px(radiusDp);
        int width = count * diameter + Math.max(count - 1, 0) * px(spacingDp) + getPaddingLeft() + getPaddingRight();
        int height = diameter + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (count == 0) {
            return;
        }
        float radius = px(radiusDp);
        float step = 2 * radius + px(spacingDp);
        float startX = getPaddingLeft() + radius;
        float y = getPaddingTop() + radius;
        paint.setColor(unselectedColor);
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + i * step, y, radius, paint);
        }
        float position = Math.min(scrollPosition + scrollOffset, count - 1);
        paint.setColor(selectedColor);
        canvas.drawCircle(startX + position * step, y, radius, paint);
    }
}
