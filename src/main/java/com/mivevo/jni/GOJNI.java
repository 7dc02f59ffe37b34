/*
 * Loads the native library "scm" once, when this class or a subclass initializes.
 */
package com.mivevo.jni;

public class GOJNI {
    static {
        System.loadLibrary("scm");
    }
}
