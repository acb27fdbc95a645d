/*
 * Mutable model of one sticker variant: int index, column, row and span, plus a list of
 * StickerCell. The ints start at 0. The cells list starts as the immutable empty list, so it has
 * to be replaced through setCells before anything is added to it.
 */
package com.zalrebex.zangi.core.model.sticker;

import java.util.Collections;
import java.util.List;

public class StickerVariant {
    private int index;
    private int column;
    private int row;
    private int span;
    private List<StickerCell> cells = Collections.emptyList();

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getSpan() {
        return span;
    }

    public void setSpan(int span) {
        this.span = span;
    }

    public List<StickerCell> getCells() {
        return cells;
    }

    /**
     * Keeps the caller's list reference, so passing null makes getCells return null.
     */
    public void setCells(List<StickerCell> cells) {
        this.cells = cells;
    }
}
