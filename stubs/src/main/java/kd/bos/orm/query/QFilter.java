/*
 * Stand-in of the platform's QFilter: property, compare type and value, with filters nested in
 * place by and/or (folded from left to right). QFilter.of("a <> b") compares two properties.
 * test() evaluates the filter against the values a path has on one object: any of them may match
 * (an entry field has one value per entry row). Values compare by type: numbers as numbers, so
 * "1", 1 and 1L are the same id; dates as dates; the rest as text.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Pattern EXPRESSION = Pattern.compile("\\s*(\\S+)\\s*(<>|!=|>=|<=|=|>|<)\\s*(\\S+)\\s*");

    private String property;
    private final String cp;
    private final Object value;
    private boolean valueIsProperty;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public static QFilter of(String expression) {
        Matcher matcher = EXPRESSION.matcher(expression);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("unsupported filter expression: " + expression);
        }
        QFilter filter = new QFilter(matcher.group(1), matcher.group(2), matcher.group(3));
        filter.valueIsProperty = true;
        return filter;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> result = new ArrayList<>();
        for (QFilterNest nest : nests) {
            result.add(nest);
            if (recursive) {
                result.addAll(nest.getFilter().getNests(true));
            }
        }
        return result;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Evaluates this filter and its nests; values gives every value a property path has. */
    public boolean test(Function<String, List<Object>> values) {
        boolean result = false;
        List<Object> right = valueIsProperty ? values.apply((String) value) : null;
        for (Object left : values.apply(property)) {
            if (matches(left, right == null ? value : (right.isEmpty() ? null : right.get(0)))) {
                result = true;
                break;
            }
        }
        for (QFilterNest nest : nests) {
            result = "and".equals(nest.getOp()) ? result && nest.getFilter().test(values) : result || nest.getFilter().test(values);
        }
        return result;
    }

    private boolean matches(Object left, Object right) {
        switch (cp) {
            case "=":
                return equalValues(left, right);
            case "!=":
            case "<>":
                return !equalValues(left, right);
            case ">":
                return left != null && compare(left, right) > 0;
            case ">=":
                return left != null && compare(left, right) >= 0;
            case "<":
                return left != null && compare(left, right) < 0;
            case "<=":
                return left != null && compare(left, right) <= 0;
            case "in":
                return contains(right, left);
            case "not in":
                return !contains(right, left);
            case "like":
                return left != null && right != null && text(left).matches(
                        ("\\Q" + text(right) + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
            case "is null":
                return left == null;
            case "is not null":
                return left != null;
            default:
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }

    private static boolean contains(Object values, Object left) {
        Collection<Object> items = new ArrayList<>();
        if (values instanceof Collection) {
            items.addAll((Collection<?>) values);
        } else if (values != null && values.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(values); i++) {
                items.add(Array.get(values, i));
            }
        } else {
            items.add(values);
        }
        for (Object item : items) {
            if (equalValues(left, item)) {
                return true;
            }
        }
        return false;
    }

    private static boolean equalValues(Object left, Object right) {
        left = plain(left);
        right = plain(right);
        if (right instanceof QEmptyValue) {
            return left == null || text(left).trim().isEmpty();
        }
        if (left == null || right == null) {
            return left == null && right == null;
        }
        return compare(left, right) == 0;
    }

    private static int compare(Object left, Object right) {
        left = plain(left);
        right = plain(right);
        if (right == null) {
            return 1;
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        if (left instanceof Number || right instanceof Number) {
            BigDecimal l = number(left);
            BigDecimal r = number(right);
            if (l != null && r != null) {
                return l.compareTo(r);
            }
        }
        return text(left).compareTo(text(right));
    }

    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static BigDecimal number(Object value) {
        try {
            return new BigDecimal(text(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String text(Object value) {
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests);
    }

    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        @Override
        public String toString() {
            return op + " (" + filter + ")";
        }
    }
}
