package com.zalrebex.zangi.items;

/**
 * A row of the language list: the language's name, its code, its name in itself and whether it
 * is the chosen one.
 */
public class LanguageItem {
    /**
     * Every field is null or false until its setter runs, so a row read before it is filled has no
     * name, code or choice.
     */
    private String name;
    private String code;
    private String nativeName;
    private boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setNativeName(String nativeName) {
        this.nativeName = nativeName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
