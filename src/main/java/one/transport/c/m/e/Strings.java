package one.transport.c.m.e;

/**
 * Basic String operations.
 */
public final class Strings {

    // returns the value without the prefix, or null if it doesn't start with it
    public static String stripPrefix(String prefix, String value) {
        // An empty prefix returns the value unchanged.
        if (value.startsWith(prefix)) {
            return value.substring(prefix.length());
        }
        return null;
    }

    /**
     * Alternative to String.split.
     */
    public static String[] split(String input, char ch) {
        // Null and empty input both give an empty array, not one empty element. (Not
        // Defaults.emptyStrings: loading Defaults fails on its blank charset names.)
        if (input == null || input.isEmpty()) {
            return new String[0];
        }

        // Separators are counted first so the array is sized exactly. For example, "a,,b" gives 3
        // elements.
        int i = 0;
        int c = 1;
        while ((i = input.indexOf(ch, i) + 1) != 0) {
            c++;
        }

        String[] out = new String[c];
        i = 0;
        int n = 0;
        for (int p = 0; (p = input.indexOf(ch, i)) != -1; i = p + 1) {
            out[n++] = input.substring(i, p);
        }
        // The text after the last separator is always the final element, so "a," gives "a" and "".
        out[n] = input.substring(i);
        return out;
    }

}
