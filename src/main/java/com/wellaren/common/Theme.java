/*
 * Holds the two theme modes; the private constructor means the outer class is never instantiated.
 */
package com.wellaren.common;

public final class Theme {
    private Theme() {
    }

    public enum Mode {
        DARK, LIGHT
    }
}
