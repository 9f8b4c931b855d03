/*
 * Stand-in of the host platform's QFilter: a condition "property op value" (ops = <> != > >= <
 * <= in), extended in place by and/or with other filters, each of which stays one unit. The
 * chain is read from left to right. Numbers compare by value, dates as dates, anything else as
 * text; a null on either side matches nothing. toString() writes text that of() reads back.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits condition text into tokens with TOKEN, builds a filter tree with Parser in which each
 * and/or join is appended to the nests of the left-hand filter, and evaluates that tree in memory
 * through test, which reads each property value from the function the caller passes and folds the
 * joined results from left to right. The parser keeps AND above OR by making each AND run one
 * nested unit, so the left-to-right fold in test gives the usual precedence. toString prints the
 * same tree back, adding parentheses where the join operator changes.
 */
public class QFilter {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\\(|\\)|,|<=|>=|<>|!=|=|<|>|\\?|'(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.]*)");

    private static final Pattern NUMBER = Pattern.compile("-?\\d+(?:\\.\\d+)?");

    private final String property;

    private final String cp;

    private final Object value;

    /** The filters joined on, each as {"AND" or "OR", QFilter}. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"AND", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"OR", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * Reads a condition such as "1=1" or what toString() writes. A "?" takes the next param; a
     * name on the right of an op is looked up in a Map param.
     */
    public static QFilter of(String text, Object... params) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(text);
        int end = 0;
        while (m.find(end) && m.start() == end) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (!text.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("cannot read condition: " + text);
        }
        Parser parser = new Parser(tokens, params);
        QFilter filter = parser.expr();
        if (parser.pos != tokens.size()) {
            throw new IllegalArgumentException("cannot read condition: " + text);
        }
        return filter;
    }

    /** Stand-in only: whether the values, read by property, meet this filter. */
    public boolean test(Function<String, Object> values) {
        boolean result = testLeaf(values);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(values);
            result = "AND".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testLeaf(Function<String, Object> values) {
        Object left = property == null ? null
                : NUMBER.matcher(property).matches() ? new BigDecimal(property) : values.apply(property);
        if (left == null) {
            return false;
        }
        if ("in".equalsIgnoreCase(cp)) {
            Collection<?> items = value instanceof Collection ? (Collection<?>) value : Collections.singleton(value);
            for (Object item : items) {
                if (item != null && compare(left, item) == 0) {
                    return true;
                }
            }
            return false;
        }
        if (value == null) {
            return false;
        }
        int c = compare(left, value);
        switch (cp) {
            case "=":
                return c == 0;
            case "<>":
            case "!=":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("unknown op " + cp);
        }
    }

    /** Stand-in only: numbers by value, dates as dates, anything else as text. */
    public static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(toMillis(a), toMillis(b));
        }
        return a.toString().compareTo(b.toString());
    }

    private static long toMillis(Object o) {
        if (o instanceof Date) {
            return ((Date) o).getTime();
        }
        String text = o.toString();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp).append(' ').append(literal(value));
        Object lastOp = null;
        for (Object[] nest : nests) {
            if (lastOp != null && !lastOp.equals(nest[0])) {
                sb.insert(0, '(').append(')');
            }
            QFilter filter = (QFilter) nest[1];
            String text = filter.nests.isEmpty() ? filter.toString() : "(" + filter + ")";
            sb.append(' ').append(nest[0]).append(' ').append(text);
            lastOp = nest[0];
        }
        return sb.toString();
    }

    private static String literal(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).toPlainString();
        }
        if (v instanceof Collection) {
            List<String> items = new ArrayList<>();
            for (Object item : (Collection<?>) v) {
                items.add(literal(item));
            }
            return "(" + String.join(", ", items) + ")";
        }
        String text = v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v) : v.toString();
        return "'" + text.replace("'", "''") + "'";
    }

    /** Reads tokens with the usual precedence: OR below AND, parentheses first. */
    private static class Parser {

        private final List<String> tokens;

        private final Object[] params;

        private int pos;

        private int param;

        Parser(List<String> tokens, Object[] params) {
            this.tokens = tokens;
            this.params = params == null ? new Object[0] : params;
        }

        QFilter expr() {
            QFilter filter = term();
            while ("or".equalsIgnoreCase(peek())) {
                pos++;
                filter.or(term());
            }
            return filter;
        }

        private QFilter term() {
            QFilter filter = factor();
            while ("and".equalsIgnoreCase(peek())) {
                pos++;
                filter.and(factor());
            }
            return filter;
        }

        private QFilter factor() {
            if ("(".equals(peek())) {
                pos++;
                QFilter filter = expr();
                expect(")");
                return filter;
            }
            String left = next();
            String op = next();
            if (!"in".equalsIgnoreCase(op) || !"(".equals(peek())) {
                return new QFilter(left, op, value(next()));
            }
            pos++;
            List<Object> items = new ArrayList<>();
            while (!")".equals(peek())) {
                items.add(value(next()));
                if (",".equals(peek())) {
                    pos++;
                }
            }
            expect(")");
            return new QFilter(left, op, items);
        }

        private Object value(String token) {
            if (token.startsWith("'")) {
                return token.substring(1, token.length() - 1).replace("''", "'");
            }
            if (NUMBER.matcher(token).matches()) {
                return new BigDecimal(token);
            }
            if ("?".equals(token)) {
                return params[param++];
            }
            if ("null".equalsIgnoreCase(token)) {
                return null;
            }
            for (Object p : params) {
                if (p instanceof Map && ((Map<?, ?>) p).containsKey(token)) {
                    return ((Map<?, ?>) p).get(token);
                }
            }
            throw new IllegalArgumentException("unknown name in condition: " + token);
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private String next() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("condition ends too early: " + tokens);
            }
            return tokens.get(pos++);
        }

        private void expect(String token) {
            if (!token.equals(next())) {
                throw new IllegalArgumentException("expected " + token + " in condition: " + tokens);
            }
        }
    }
}
