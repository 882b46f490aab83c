/*
 * Picks one of three plural resource ids from the last two digits of a number, using the
 * one/few/many rules of Russian, with an optional separate zero form.
 */
package ok.android.utils;

public class PluralUtils {
    @Deprecated
    public static int pluralOrZero(int number, int zero, int one, int few, int many) {
        if (number == 0) {
            return zero;
        } else {
            return pluralForm(number, one, few, many);
        }
    }


    @Deprecated
    public static int pluralForm(long number, int one, int few, int many) {
        // picks the one / few / many form by the last digits
        int module10 = (int) (number % 10);
        int module100 = (int) (number % 100);

        int form;
        // For example, 1, 21 and 101 give one; 2-4 and 22-24 give few; 0, 5-20 and 25 give many.
        // Negative numbers leave negative remainders and so always give many.
        if (module10 == 1 && module100 != 11) {
            form = 0;
        } else if (module10 >= 2 && module10 <= 4 && (module100 < 10 || module100 >= 20)) {
            form = 1;
        } else {
            form = 2;
        }

        switch (form) {
            case 0:
                return one;
            case 1:
                return few;
            case 2:
                return many;
            default:
                return one;
        }
    }
}
