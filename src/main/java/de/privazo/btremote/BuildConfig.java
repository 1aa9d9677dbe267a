package de.privazo.btremote;

/** Replacement for the generated BuildConfig.
 */

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
