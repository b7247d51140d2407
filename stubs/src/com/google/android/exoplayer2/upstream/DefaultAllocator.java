/*
 * Stand-in for ExoPlayer's com.google.android.exoplayer2.upstream.DefaultAllocator (exoplayer2 is
 * not served by Maven Central). Called members only: the constructor, which checks and keeps the
 * allocation settings.
 */
package com.google.android.exoplayer2.upstream;

public final class DefaultAllocator {
    private final boolean trimOnReset;
    private final int individualAllocationSize;

    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
        if (individualAllocationSize <= 0) {
            throw new IllegalArgumentException("individualAllocationSize must be positive");
        }
        this.trimOnReset = trimOnReset;
        this.individualAllocationSize = individualAllocationSize;
    }
}
