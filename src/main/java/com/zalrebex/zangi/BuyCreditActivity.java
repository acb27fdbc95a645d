package com.zalrebex.zangi;

/**
 * The buy-credit screen, opened where a call or callback needs balance. The store billing it would
 * sell through is not in this build, so the screen stays empty.
 */
public class BuyCreditActivity extends AbstractZangiActivity {
}
