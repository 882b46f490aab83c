/*
 * Holds two compiled resource id constants, one for a dimension and one for a string, each in its
 * own nested class.
 */
package app.res;

public final class Resources2 {

    public Resources2() {}

    public static final class DimensionIds {

        public DimensionIds() {}

        public static final int resourceId = 0x7f06005c;
    }

    public static final class StringIds {

        public StringIds() {}

        public static final int resourceId = 0x7f120276;
    }
}
