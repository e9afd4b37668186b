/*
 * Stand-in of the platform's LocaleString: texts by locale; the current language's text is the
 * locale value, and its toString.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString localeString = new LocaleString();
        localeString.putAll(map);
        return localeString;
    }

    public void setLocaleValue(String value) {
        put(RequestContext.get().getLang().getLocale().toString(), value);
    }

    @Override
    public String getLocaleValue() {
        String value = get(RequestContext.get().getLang().getLocale().toString());
        return value != null || isEmpty() ? value : values().iterator().next();
    }

    public Object getDefaultItem() {
        return getLocaleValue();
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
