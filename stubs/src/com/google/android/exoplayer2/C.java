/*
 * Stand-in for ExoPlayer's com.google.android.exoplayer2.C (exoplayer2 is not served by Maven
 * Central). Only the constant the stand-ins use.
 */
package com.google.android.exoplayer2;

public final class C {
    /** A time or duration that is not known. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
}
