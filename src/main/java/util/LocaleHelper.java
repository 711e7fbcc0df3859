/*
 * Sets the JVM's default locale from a language code.
 */
package util;

import java.util.Locale;

public class LocaleHelper {

    public static void setLocale(String language) {
        Locale.setDefault(new Locale(language));
    }
}
