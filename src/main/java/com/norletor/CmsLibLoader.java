/*
 * Lets callers change how jni libraries are loaded, for example in tests.
 */
package com.norletor;

/**
 * Loads a jni library by its short name, as System.loadLibrary does.
 */
public interface CmsLibLoader {
    void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException;
}
