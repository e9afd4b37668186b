/*
 * Stand-in of the platform's text helpers; isBlank takes any object and tests its text.
 */
package kd.bos.dataentity.utils;

import java.util.Collection;

public class StringUtils {

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean equals(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }

    public static boolean equalsIgnoreCase(String left, String right) {
        return left == null ? right == null : left.equalsIgnoreCase(right);
    }

    public static boolean contains(String text, String part) {
        return text != null && part != null && text.contains(part);
    }

    public static String join(Collection<?> items, String separator) {
        StringBuilder text = new StringBuilder();
        for (Object item : items) {
            if (text.length() > 0) {
                text.append(separator);
            }
            text.append(item);
        }
        return text.toString();
    }

    public static String[] split(String text, String separator) {
        return text == null ? new String[0] : java.util.Arrays.stream(text.split(java.util.regex.Pattern.quote(separator)))
                .filter(part -> !part.isEmpty()).toArray(String[]::new);
    }
}
