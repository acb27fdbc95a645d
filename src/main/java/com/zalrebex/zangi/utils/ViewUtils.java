package com.zalrebex.zangi.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.util.MediaFileUtils;

/** Small view settings shared by the screens. */
public class ViewUtils {

    /** Shows the view's text with its markup (bold, line breaks) applied instead of as raw tags. */
    public static void formatText(TextView view) {
        if (view == null) return;
        // The text is read back as a plain string, so spans already on it are dropped before the
        // markup is parsed.
        view.setText(androidx.core.text.HtmlCompat.fromHtml(view.getText().toString(), androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    /** One line, cut with an ellipsis at the end. */
    public static void applyTextStyle(TextView view) {
        if (view == null) return;
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Sizes a list inside a scrolling parent to show all its rows: the sum of the rows' measured
     * heights and the dividers between them.
     */
    public static void updateListViewHeight(ListView listView) {
        ListAdapter adapter = listView == null ? null : listView.getAdapter();
        if (adapter == null) return;
        // Uses the list's current width; before layout that is 0 and the rows measure as if
        // zero-wide.
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // No recycled view is passed, so every row is built once more just to be measured.
            View row = adapter.getView(i, null, listView);
            // UNSPECIFIED lets each row take its full natural height.
            row.measure(width, View.MeasureSpec.UNSPECIFIED);
            height += row.getMeasuredHeight();
        }
        android.view.ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers only between rows; e.g. rows of 48, 48 and 60 px with 1 px dividers give 156 +
        // 2 = 158.
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    /** Fades the view's alpha from one value to another over the duration (ms). */
    public static android.animation.ObjectAnimator alphaAnimator(View view, float from, float to, long duration) {
        return android.animation.ObjectAnimator.ofFloat(view, View.ALPHA, from, to).setDuration(duration);
    }

    /** Moves the view horizontally from one translation to another over the duration (ms). */
    public static android.animation.ObjectAnimator translateXAnimator(View view, float from, float to, long duration) {
        return android.animation.ObjectAnimator.ofFloat(view, View.TRANSLATION_X, from, to).setDuration(duration);
    }

    /** Scales the view in both directions from one factor to another over the duration (ms). */
    public static android.animation.ObjectAnimator animateScale(View view, float from, float to, long duration) {
        return android.animation.ObjectAnimator.ofPropertyValuesHolder(view,
                android.animation.PropertyValuesHolder.ofFloat(View.SCALE_X, from, to),
                android.animation.PropertyValuesHolder.ofFloat(View.SCALE_Y, from, to)).setDuration(duration);
    }

    /** One line that scrolls sideways when it does not fit (a long caller name). */
    public static void enableMarquee(TextView view) {
        if (view == null) return;
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // -1 repeats the scroll without end.
        view.setMarqueeRepeatLimit(-1);
        // The marquee only runs while the view is selected.
        view.setSelected(true);
    }

    /** The keyboard's action key finishes the input; no full-screen editor in landscape. */
    public static void applyInputSettings(EditText editText) {
        if (editText == null) return;
        // Both flags are combined by OR into one value.
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    }

    /** Shows or masks a password field's text, keeping the cursor at the end. */
    public static void setPasswordVisible(EditText editText, boolean visible) {
        if (editText == null) return;
        editText.setTransformationMethod(visible ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
        // Placed after the switch so typing goes on at the end of the text.
        editText.setSelection(editText.getText().length());
    }

    /** Tints a button's background with one colour while enabled and another while disabled. */
    public static void setButtonColors(View button, Context context, int enabledColorRes, int disabledColorRes) {
        if (button == null || context == null) return;
        ColorStateList colors = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{}},
                new int[]{ContextCompat.getColor(context, enabledColorRes), ContextCompat.getColor(context, disabledColorRes)});
        ViewCompat.setBackgroundTintList(button, colors);
    }

    /** Clears what a recycled row's view showed for its previous item. */
    public static void resetView(TextView view) {
        if (view == null) return;
        // Null leaves the view empty.
        view.setText(null);
    }

    /** Width in px of text drawn at textSize px, emoji image spans included. */
    public static float measureSpannedWidth(CharSequence text, float textSize, Context context) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        // Null text measures 0; the context is not used.
        return text == null ? 0f : Layout.getDesiredWidth(text, paint);
    }

    /** A voice message's text is its length in seconds; shown as m:ss. */
    public static void setDurationText(String seconds, TextView view) {
        if (view == null) return;
        long value = 0;
        try {
            // Null, blank or non-numeric text shows as zero; e.g. "75" passes 75000 ms.
            value = Long.parseLong(seconds == null ? "0" : seconds.trim());
        } catch (NumberFormatException ignored) {
        }
        view.setText(MediaFileUtils.formatDuration(value * 1000));
    }

    /** The picture a file row shows for its kind of file. */
    public static void setFileTypeIcon(Context context, ImageView view, FileExtensionType type) {
        if (view == null) return;
        // Audio gets its own picture; every other type shows file_not_found.
        view.setImageDrawable(ContextCompat.getDrawable(context, type == FileExtensionType.AUDIO ? R.drawable.audio_msg : R.drawable.file_not_found));
    }
}
