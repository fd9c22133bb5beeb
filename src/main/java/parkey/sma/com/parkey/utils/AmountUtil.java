/*
 * Formats an amount with Italian number conventions and appends the euro sign with no space. The
 * default number instance groups thousands with dots, uses a comma for decimals and keeps at most
 * three fraction digits, so 1234.5 becomes "1.234,5€" and 2.3456 becomes "2,346€". The float
 * overload widens its argument to double before formatting.
 */
package parkey.sma.com.parkey.utils;

import java.text.NumberFormat;
import java.util.Locale;

public class AmountUtil {
    public static String formatAmount(float amount) {
        Locale currentLocale = Locale.ITALIAN;
        NumberFormat numberFormatter = NumberFormat.getNumberInstance(currentLocale);
        String amountOut = numberFormatter.format(amount);
        amountOut = amountOut + "\u20ac";
        return amountOut;
    }

    public static String formatAmount(double amount) {
        Locale currentLocale = Locale.ITALIAN;
        NumberFormat numberFormatter = NumberFormat.getNumberInstance(currentLocale);
        String amountOut = numberFormatter.format(amount);
        amountOut = amountOut + "\u20ac";
        return amountOut;
    }
}
