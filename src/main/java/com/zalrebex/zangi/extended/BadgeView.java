package com.zalrebex.zangi.extended;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

/**
 * A count shown over one tab of a TabLayout: a small round label on the corner of the tab's own
 * view, hidden until show is called.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context, TabLayout tabLayout, int tabIndex) {
        super(context);
        setTextColor(Color.WHITE);
        setTextSize(10);
        setGravity(Gravity.CENTER);
        // 4 dp of side padding; on a screen of density 2 this is 8 px.
        int pad = (int) (4 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, 0, pad, 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        // An 8 dp corner radius rounds the red label around the 10 sp count.
        background.setCornerRadius(8 * context.getResources().getDisplayMetrics().density);
        setBackground(background);
        // Hidden until show(); hide() sets it back to GONE.
        setVisibility(View.GONE);

        // The tab's custom view (icon and title) is wrapped in a frame so the badge can sit on it.
        TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
        // getTabAt gives null for an index out of range, so tabIndex must name an existing tab.
        View target = tab.getCustomView();
        FrameLayout frame = new FrameLayout(context);
        // A tab without a custom view gets a frame that holds only the badge.
        if (target != null) {
            ViewGroup parent = (ViewGroup) target.getParent();
            if (parent != null) {
                // A view can have only one parent, so it must leave the tab before the frame takes
                // it.
                parent.removeView(target);
            }
            frame.addView(target);
        }
        frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        tab.setCustomView(frame);
    }

    /**
     * Shows the badge, playing the two animations one after the other.
     */
    public void show(Animation animIn, Animation animOut) {
        // false lets each animation keep its own interpolator.
        AnimationSet set = new AnimationSet(false);
        set.addAnimation(animIn);
        // animOut starts as animIn ends; with 300 ms in, out begins at 300 ms.
        animOut.setStartOffset(animIn.getDuration());
        set.addAnimation(animOut);
        setVisibility(View.VISIBLE);
        startAnimation(set);
    }

    public void hide() {
        // Stops a running show so the badge is not drawn mid-animation after hiding.
        clearAnimation();
        setVisibility(View.GONE);
    }
}
