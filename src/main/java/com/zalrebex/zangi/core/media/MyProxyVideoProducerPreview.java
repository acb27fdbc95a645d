package com.zalrebex.zangi.core.media;

import android.content.Context;
import android.view.SurfaceView;

/** The view the local camera preview of a video call is shown in. */
public class MyProxyVideoProducerPreview extends SurfaceView {
    /**
     * Only built in code: there is no (Context, AttributeSet) constructor, so it cannot be
     * inflated from a layout.
     */
    public MyProxyVideoProducerPreview(Context context) {
        super(context);
    }
}
