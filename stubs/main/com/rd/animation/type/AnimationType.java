// Stand-in for PageIndicatorView (com.rd), not served by any registry: only the members this app calls.
package com.rd.animation.type;

/** How the selected dot of a {@link com.rd.PageIndicatorView} moves to another page. */
public enum AnimationType {
    /** The selected dot slides along the row from one position to the next. */
    SLIDE
}
