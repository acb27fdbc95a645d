// Stand-in for an obfuscated fluent view-property animator (package a.a.a.a, class f; the library can't be identified,
// so it can't be had): only the members this app calls, written from the app's call sites (media browser).
// f.a(views) picks the views; a/b/d/e/c set the end values (translation x/y, width, height, background colour or
// alpha); b(long) the duration; a(listener)/a(updateListener) listen; g() starts one animation from the current values.
package a.a.a.a;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

public class f {
    private final View[] views;
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private Float x, y, alpha;
    private Integer width, height, color;
    private final java.util.List<ValueAnimator.AnimatorUpdateListener> updateListeners = new java.util.ArrayList<>();

    private f(View[] views) {
        this.views = views;
    }

    public static f a(View... views) {
        return new f(views);
    }

    public f a(float translationX) { x = translationX; return this; }

    public f b(float translationY) { y = translationY; return this; }

    public f d(int w) { width = w; return this; }

    public f e(int h) { height = h; return this; }

    public f c(int backgroundColor) { color = backgroundColor; return this; }

    public f c(float toAlpha) { alpha = toAlpha; return this; }

    public f b(long duration) { animator.setDuration(duration); return this; }

    public f a(Animator.AnimatorListener listener) { animator.addListener(listener); return this; }

    public f a(ValueAnimator.AnimatorUpdateListener listener) { updateListeners.add(listener); return this; }

    public void g() {
        final int n = views.length;
        final float[][] from = new float[n][6];
        for (int i = 0; i < n; i++) {
            View v = views[i];
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            from[i][0] = v.getTranslationX();
            from[i][1] = v.getTranslationY();
            from[i][2] = lp != null ? lp.width : v.getWidth();
            from[i][3] = lp != null ? lp.height : v.getHeight();
            from[i][4] = v.getAlpha();
            from[i][5] = v.getBackground() instanceof ColorDrawable ? ((ColorDrawable) v.getBackground()).getColor() : 0;
        }
        final ArgbEvaluator argb = new ArgbEvaluator();
        // the views move first, then the caller's update listeners run
        animator.addUpdateListener(va -> {
            float t = va.getAnimatedFraction();
            for (int i = 0; i < n; i++) {
                View v = views[i];
                if (x != null) v.setTranslationX(from[i][0] + (x - from[i][0]) * t);
                if (y != null) v.setTranslationY(from[i][1] + (y - from[i][1]) * t);
                if (alpha != null) v.setAlpha(from[i][4] + (alpha - from[i][4]) * t);
                if (color != null) v.setBackgroundColor((Integer) argb.evaluate(t, (int) from[i][5], color));
                if ((width != null || height != null) && v.getLayoutParams() != null) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (width != null) lp.width = (int) (from[i][2] + (width - from[i][2]) * t);
                    if (height != null) lp.height = (int) (from[i][3] + (height - from[i][3]) * t);
                    v.setLayoutParams(lp);
                }
            }
        });
        for (ValueAnimator.AnimatorUpdateListener l : updateListeners) {
            animator.addUpdateListener(l);
        }
        animator.start();
    }
}
