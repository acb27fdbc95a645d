/*
 * Plain mutable holder for one sticker cell's name, count, size, id and position. Values go in
 * through setters and come back through matching getters, with nothing checked or derived.
 */
package com.zalrebex.zangi.screens.stikers;

public class StickerItem {
    String name;
    int count;
    int size;
    /**
     * Stays 0 until setId is called. The preview fragment fills it from a cell's start X.
     */
    int id;
    int position;

    public void setId(int id) {
        this.id = id;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getId() {
        return id;
    }

    public int getPosition() {
        return position;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public int getSize() {
        return size;
    }
}
