// Stand-in for the host product's resource bundle holder: remembers, for the current thread, the
// locale whose messages are to be used; I18N reads it when it formats a message.
package com.adventnet.management.i18n;

import java.util.Locale;

public class AdventNetResourceBundle {
    private static final AdventNetResourceBundle INSTANCE = new AdventNetResourceBundle();
    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<Locale>();

    public static AdventNetResourceBundle getInstance() {
        return INSTANCE;
    }

    /** userLocale is a locale name such as "en_US"; null or empty means the server's default. */
    public void loadBundleForLocale(String userLocale) {
        if (userLocale == null || userLocale.isEmpty()) {
            LOCALE.remove();
        } else {
            LOCALE.set(Locale.forLanguageTag(userLocale.replace('_', '-')));
        }
    }

    public static Locale currentLocale() {
        Locale locale = LOCALE.get();
        return locale != null ? locale : Locale.getDefault();
    }
}
