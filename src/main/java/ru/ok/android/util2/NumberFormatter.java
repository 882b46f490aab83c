package ru.ok.android.util2;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * See {@link java.text.NumberFormat#getNumberInstance(Locale)}
 */
public class NumberFormatter {
  /**
   * The default locale is captured once per instance, so later locale changes do not affect
   * formatting.
   */
  final Locale locale = Locale.getDefault();
  final NumberFormat numberFormat = NumberFormat.getNumberInstance(locale);

  public String format(long number) {
    return numberFormat.format(number);
  }
}
