/*
 * Final class with only a private constructor, so it is never instantiated.
 */
package com.zalrebex.zangi.screens.recent;

final class RecentTypeSwitchMap {
    private RecentTypeSwitchMap() {
    }
}
