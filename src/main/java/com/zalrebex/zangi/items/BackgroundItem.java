package com.zalrebex.zangi.items;

/**
 * One choice of the chat background chooser: a picture file, or the plain colour (path "def").
 * The id is the path a conversation stores as its backgroundPath.
 */
public class BackgroundItem {
    /**
     * The path of the plain colour choice; compare puts it first.
     */
    public static final String PLAIN = "def";

    private final String imagePath;

    public BackgroundItem(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getId() {
        return imagePath;
    }

    public String getImagePath() {
        return imagePath;
    }

    /** The plain colour first, then the pictures by path. */
    public static int compare(BackgroundItem a, BackgroundItem b) {
        boolean aPlain = PLAIN.equals(a.imagePath);
        boolean bPlain = PLAIN.equals(b.imagePath);
        // When exactly one item is plain, it sorts first.
        if (aPlain != bPlain) {
            return aPlain ? -1 : 1;
        }
        // Otherwise paths compare as case-sensitive strings; both must be non-null here.
        return a.imagePath.compareTo(b.imagePath);
    }
}
