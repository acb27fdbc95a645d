package com.zalrebex.zangi.listeners;

/** Told which row of a call-type or number sheet was picked. */
public interface CallTypeListener {
    /**
     * position is the index of the picked row in the sheet.
     */
    void onClick(int position);
}
