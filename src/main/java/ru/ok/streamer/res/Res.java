/*
 * Constant resource ids for strings used from code, grouped by resource kind.
 */
package ru.ok.streamer.res;

public final class Res {
    /** String resource ids. */
    public static final class Strings {
        public static final int donateHint = 2131886457;
        public static final int donateError = 2131886460;
    }
}
