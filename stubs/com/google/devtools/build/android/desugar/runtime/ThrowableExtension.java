/*
 * Stand-in for the desugar runtime's ThrowableExtension, which no registry serves: only the
 * member that the app calls, printing the stack trace of the throwable as Throwable does.
 */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
