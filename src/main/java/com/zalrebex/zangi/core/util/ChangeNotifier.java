/*
 * Sets the changed flag before notifying, because Observable notifies observers only while that
 * flag is set.
 */
package com.zalrebex.zangi.core.util;

import java.util.Observable;

public abstract class ChangeNotifier extends Observable {
    protected void notifyChange(Object data) {
        this.setChanged();
        this.notifyObservers(data);
    }
}
