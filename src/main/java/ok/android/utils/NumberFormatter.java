/*
 * Formats counts as whole numbers with French digit grouping, so 1234567 becomes "1 234 567" with
 * a space-like separator.
 */
package ok.android.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public final class NumberFormatter {

    /**
     * Shared by all callers. NumberFormat instances are not synchronized, so concurrent calls from
     * several threads need outside locking.
     */
    private static final NumberFormat integerFormat = NumberFormat.getIntegerInstance(Locale.FRENCH);
    private static final DecimalFormat kFormat = new DecimalFormat("#K", DecimalFormatSymbols.getInstance(Locale.US));
    private static final DecimalFormat mFormat = new DecimalFormat("#M", DecimalFormatSymbols.getInstance(Locale.US));
    private static final DecimalFormat kDecimalFormat = new DecimalFormat("#.#K", DecimalFormatSymbols.getInstance(Locale.US));
    private static final DecimalFormat mDecimalFormat = new DecimalFormat("#.#M", DecimalFormatSymbols.getInstance(Locale.US));

    public static String format(long number) {
        return integerFormat.format(number);
    }
}
