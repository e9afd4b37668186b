/*
 * Stand-in of the platform's languages.
 */
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
    /**
     * Only zh_CN is here, unlike the platform's Lang, which also has en_US.
     */
    zh_CN(Locale.SIMPLIFIED_CHINESE);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }
}
