// Stand-in for the framework's message lookup: the text of a key comes from the main code's bundle
// (ncm_messages*.properties) in the current thread's locale and is formatted with the arguments;
// a key that the bundle does not hold is returned as it is.
package com.adventnet.i18n;

import com.adventnet.management.i18n.AdventNetResourceBundle;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18N {
    static final String BUNDLE = "ncm_messages";

    public static String getMsg(String key, Object... args) {
        if (key == null) {
            return null;
        }
        Locale locale = AdventNetResourceBundle.currentLocale();
        String text;
        try {
            text = ResourceBundle.getBundle(BUNDLE, locale).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
        if (args == null || args.length == 0) {
            return text;
        }
        return new MessageFormat(text, locale).format(args);
    }
}
