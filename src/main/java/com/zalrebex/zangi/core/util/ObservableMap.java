/*
 * Wraps a HashMap and notifies its own observers on every put and remove, passing the previous
 * value as data. With observeValues set, Observable values are subscribed on put and unsubscribed
 * on remove. Their notifications are passed on unchanged through update, so an observer of the map
 * also sees changes inside its values.
 */
package com.zalrebex.zangi.core.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class ObservableMap<K, V> extends ChangeNotifier implements Observer {
    private final HashMap<K, V> map = new HashMap<K, V>();
    private final boolean observeValues;

    public ObservableMap(boolean observeValues) {
        this.observeValues = observeValues;
    }

    /**
     * A null value is ignored: the map is not changed, nothing is notified and null is returned.
     */
    public V put(K key, V value) {
        if (value == null)
            return null;
        V oldValue = map.put(key, value);
        if (observeValues && value instanceof Observable) {
            Observable observable = (Observable) value;
            observable.addObserver(this);
        }
        super.notifyChange(oldValue);
        return oldValue;
    }

    public V get(K key) {
        return map.get(key);
    }

    public Collection<V> values() {
        return map.values();
    }

    /**
     * Observers are notified even when the key was absent, with null as the data.
     */
    public V remove(K key) {
        V oldValue = map.remove(key);
        if (observeValues) {
            if (oldValue != null && oldValue instanceof Observable) {
                Observable observable = (Observable) oldValue;
                observable.deleteObserver(this);
            }
        }
        super.notifyChange(oldValue);
        return oldValue;
    }

    public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    public int size() {
        return map.size();
    }

    @Override
    public void update(Observable observable, Object data) {
        super.notifyChange(data);
    }
}
