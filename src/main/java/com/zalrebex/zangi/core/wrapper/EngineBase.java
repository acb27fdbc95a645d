package com.zalrebex.zangi.core.wrapper;

/**
 * Common base of the Java-side handles onto the native engine: the engine itself
 * (EngineController) and its calls (CallBase).
 */
public abstract class EngineBase {
}
