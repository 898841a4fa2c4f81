package app.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

// money and quantity arithmetic and formatting
public final class CurrencyFormatter {

    private static final Locale BRAZIL = new Locale("pt", "BR");

    public static String format(double value) {
        return String.format(BRAZIL, "%,.2f", value);
    }

    public static double round(double value) {
        return new BigDecimal(Double.toString(value)).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    public static long roundQuantity(double value) {
        return Math.round(value);
    }

    // the part of base that percent stands for
    public static double percentOf(double base, double percent) {
        return base * percent / 100;
    }

    // discount, in percent of the list price, that price gives
    public static double calcAmount(double listPrice, double price) {
        if (listPrice == 0)
            return 0;
        return price < listPrice ? 100 - price * 100 / listPrice : 0;
    }

    // price after taking percent off the list price
    public static double applyDiscount(double listPrice, double percent) {
        return listPrice - percentOf(listPrice, percent);
    }

    public static int parse(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void validateInput(String value) {
        if (value == null || value.trim().isEmpty())
            throw new IllegalArgumentException("Preencha todos os campos!");
    }
}
