package com.dallemex.testhost.utils;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Helpers shared by the command classes.
 */
public final class Utils {

    /**
     * The bound is a BigInteger so that inputs with any number of digits compare without overflow.
     */
    private static final BigInteger INT_MAX = BigInteger.valueOf(Integer.MAX_VALUE);

    private Utils() {
    }

    /**
     * Parses decimal text in major units into an int in minor units at exponent exp: "1.50" and
     * "1.5" at 2 are 150, "12" at 2 is 1200.
     *
     * @param amount plain digits with at most one point, no sign
     * @param exp    the number of fraction digits of the currency
     * @return the amount in minor units, e.g. 150 for "1.5" at 2
     * @throws ParseException if the text is empty, holds anything but digits and one point, has
     *                        more fraction digits than exp, or is beyond an int
     */
    public static int parseAmountExpN(String amount, int exp) throws ParseException {
        int point = amount.indexOf('.');
        // "12." gives fraction "" and reads as 12 whole units; ".5" gives an empty whole part.
        String whole = point == -1 ? amount : amount.substring(0, point);
        String fraction = point == -1 ? "" : amount.substring(point + 1);
        // Joining the parts and padding to exp shifts the value by exp places: "1.5" at 2 becomes
        // "15", then "150".
        StringBuilder digits = new StringBuilder(whole).append(fraction);
        if (digits.length() == 0) {
            throw new ParseException("No digits in amount: '" + amount + "'", 0);
        }
        // A second point lands in the fraction and fails here: "1.2.3" is checked as "12.3". Signs
        // and commas fail too.
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            if (c < '0' || c > '9') {
                throw new ParseException("Not a digit in amount: '" + amount + "'", i);
            }
        }
        // Nothing is rounded: "1.234" at 2 is refused rather than cut to 123.
        if (fraction.length() > exp) {
            throw new ParseException("Too many fraction digits in amount: '" + amount + "'", point);
        }
        for (int i = fraction.length(); i < exp; i++) {
            digits.append('0');
        }
        // Leading zeros are harmless: "007" at 0 gives 7.
        BigInteger value = new BigInteger(digits.toString());
        // "21474836.48" at 2 is 2147483648, one over Integer.MAX_VALUE, and is refused.
        if (value.compareTo(INT_MAX) > 0) {
            throw new ParseException("Amount too large: '" + amount + "'", 0);
        }
        return value.intValue();
    }
}
