package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.widget.ImageView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The avatars of one list's rows: each row's picture goes through the app's avatar loader
 * (utils.AvatarLoader), except while the list flings (setPauseWork): rows asked for meanwhile get
 * their avatar once the list stops.
 */
public class AvatarLoader {

    private final Context context;
    private final int size;
    private final int defaultResId;
    private boolean pauseWork;
    /**
     * Keyed by view, so a recycled view keeps only its latest request. Insertion order keeps rows
     * loading in the order they were asked for.
     */
    private final Map<ImageView, String[]> waiting = new LinkedHashMap<>();

    private AvatarLoader(Context context, int size, int defaultResId) {
        this.context = context;
        this.size = size;
        this.defaultResId = defaultResId;
    }

    public static AvatarLoader create(Context context, int size, int defaultResId) {
        return new AvatarLoader(context, size, defaultResId);
    }

    /** Shows the avatar of key (a number), or name's initials, in view at this loader's size. */
    public void loadAvatar(ImageView view, String key, String name) {
        // A size of 0 or less leaves the view's layout size alone.
        if (view.getLayoutParams() != null && size > 0) {
            view.getLayoutParams().width = size;
            view.getLayoutParams().height = size;
        }
        if (pauseWork) {
            // Shows the default at once so a recycled row doesn't keep a previous avatar while
            // waiting.
            view.setImageResource(defaultResId);
            waiting.put(view, new String[]{key, name});
            return;
        }
        // A direct load drops any pending request for this view, so resuming can't overwrite it.
        waiting.remove(view);
        com.zalrebex.zangi.utils.AvatarLoader.loadAvatar(context, view, key, name, false, defaultResId);
    }

    public void setPauseWork(boolean pauseWork) {
        this.pauseWork = pauseWork;
        if (!pauseWork) {
            // Works through a copy because loadAvatar removes entries from waiting.
            Map<ImageView, String[]> rows = new LinkedHashMap<>(waiting);
            waiting.clear();
            for (Map.Entry<ImageView, String[]> row : rows.entrySet()) {
                loadAvatar(row.getKey(), row.getValue()[0], row.getValue()[1]);
            }
        }
    }
}
