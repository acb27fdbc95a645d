package com.zalrebex.zangi.screens.sms;

import com.zalrebex.zangi.core.enums.ListSortType;

/**
 * Callbacks for an input opening, closing, and an item being chosen.
 */
interface SmsInputListener {
    void onOpen();
    void onClose();
    void onItemSelected(String name, boolean isSearch, ListSortType state);
}
