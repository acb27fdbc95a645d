package com.zalrebex.zangi.core.dataaccess.dao;

import android.database.Cursor;

import java.util.Collection;
import java.util.List;

/**
 * Generic base tying a DAO to its entity type. Its methods are the entity hooks a DAO may
 * override (read all, save many, read one row, save, update, delete one); a DAO that does not
 * override a hook does not support it.
 */
public abstract class BaseDao<T> {

    public List<T> getAllContacts() {
        throw new UnsupportedOperationException();
    }

    public void saveContacts(Collection<T> items, boolean update) {
        throw new UnsupportedOperationException();
    }

    public T fromCursor(Cursor cursor) {
        throw new UnsupportedOperationException();
    }

    public void saveGiphy(T item) {
        throw new UnsupportedOperationException();
    }

    public void updateGiphy(T item, boolean forceUpdate) {
        throw new UnsupportedOperationException();
    }

    public void deleteGiphy(T item) {
        throw new UnsupportedOperationException();
    }
}
