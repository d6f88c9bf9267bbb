// Stand-in for the host platform's QFilter.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * A filter condition: either a leaf (property, operator, value) or a raw expression (of), followed
 * by nested filters joined with "and"/"or" in the order they were added. and/or change this filter
 * in place and return it.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    /** Raw expression given to of(...); null for a leaf condition. */
    private final String expr;
    private final List<Nest> nests = new ArrayList<>();

    /** One nested filter and the operator ("and" / "or") joining it to what comes before. */
    private static final class Nest {
        final String op;
        final QFilter filter;

        Nest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }
    }

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null);
    }

    private QFilter(String property, String cp, Object value, String expr) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.expr = expr;
    }

    /** A filter given as a raw expression, e.g. "1=0". */
    public static QFilter of(String expr) {
        return new QFilter(null, null, null, expr);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    /**
     * Reads a filter from its JSON form:
     * {"property":..,"cp":..,"value":..,"expr":..,"nests":[{"op":"and","filter":{...}}]}.
     */
    public static QFilter fromSerializedString(String str) {
        return fromJson(JSON.parseObject(str));
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"), json.get("value"),
                json.getString("expr"));
        JSONArray nests = json.getJSONArray("nests");
        if (nests != null) {
            for (int i = 0; i < nests.size(); i++) {
                JSONObject nest = nests.getJSONObject(i);
                filter.nests.add(new Nest(nest.getString("op"), fromJson(nest.getJSONObject("filter"))));
            }
        }
        return filter;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Nest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Nest("or", filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (expr != null) {
            sb.append(expr);
        } else {
            sb.append(property).append(' ').append(cp);
            if (value != null || !(cp != null && cp.startsWith("is "))) {
                sb.append(' ').append(valueToString(value));
            }
        }
        for (Nest nest : nests) {
            sb.append(' ').append(nest.op.toUpperCase()).append(" (").append(nest.filter).append(')');
        }
        return sb.toString();
    }

    private static String valueToString(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof String) {
            return "'" + value + "'";
        }
        Iterable<?> items = null;
        if (value instanceof Iterable) {
            items = (Iterable<?>) value;
        } else if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0, n = Array.getLength(value); i < n; i++) {
                list.add(Array.get(value, i));
            }
            items = list;
        }
        if (items == null) {
            return String.valueOf(value);
        }
        StringBuilder sb = new StringBuilder("(");
        for (Object item : items) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(valueToString(item));
        }
        return sb.append(')').toString();
    }
}
