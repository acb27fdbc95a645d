package com.zalrebex.zangi.core.enums;

/** How a file message is shown, from its file extension (MediaFileUtils.getFileExtensionType). */
public enum FileExtensionType {
    AUDIO,
    VIDEO,
    IMAGE,
    DOCUMENT,
    UNSUPPORTED_DOCUMENT,
    UNKNOWN
}
