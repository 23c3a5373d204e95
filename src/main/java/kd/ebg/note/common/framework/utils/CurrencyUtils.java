/*
 * Converts a currency to a bank's code for it, from the resource bank-currency.properties, keyed
 * by bank version and currency ("BANK_VERSION.CNY=01"). A currency no bank code is mapped for is
 * passed on as it is.
 */
package kd.ebg.note.common.framework.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class CurrencyUtils {
    private static final Properties CODES = new Properties();

    static {
        try (InputStream in = CurrencyUtils.class.getResourceAsStream("/bank-currency.properties")) {
            if (in != null) {
                CODES.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String convert2Bank(String currency, String bankVersionID, String customID) {
        return CODES.getProperty(bankVersionID + "." + currency, currency);
    }
}
