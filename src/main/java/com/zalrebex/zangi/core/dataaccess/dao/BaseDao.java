package com.zalrebex.zangi.core.dataaccess.dao;

/**
 * Empty generic base with no members. It only ties a subclass to its entity type.
 */
public abstract class BaseDao<T> {
}
