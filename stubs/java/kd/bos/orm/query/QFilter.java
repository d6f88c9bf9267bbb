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
    /** Values of the "?" placeholders of a raw expression. */
    private Object[] exprParams = new Object[0];
    private final List<QFilterNest> nests = new ArrayList<>();

    /** One nested filter and the operator ("and" / "or") joining it to what comes before. */
    public static final class QFilterNest {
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

    /**
     * A filter given as a raw expression in field names, e.g. "1=0" or "org = ? and enable = '1'",
     * with the values of its "?" placeholders.
     */
    public static QFilter of(String expr, Object... params) {
        QFilter filter = new QFilter(null, null, null, expr);
        filter.exprParams = params == null ? new Object[0] : params;
        return filter;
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
        JSONArray params = json.getJSONArray("params");
        if (params != null) {
            filter.exprParams = params.toArray();
        }
        JSONArray nests = json.getJSONArray("nests");
        if (nests != null) {
            for (int i = 0; i < nests.size(); i++) {
                JSONObject nest = nests.getJSONObject(i);
                filter.nests.add(new QFilterNest(nest.getString("op"), fromJson(nest.getJSONObject("filter"))));
            }
        }
        return filter;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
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

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The raw expression of a filter made by of(...); null for a condition. */
    public String getExpr() {
        return expr;
    }

    public Object[] getExprParams() {
        return exprParams.clone();
    }

    /** The filters joined to this one by and/or, in order. */
    public List<QFilterNest> getNests() {
        return java.util.Collections.unmodifiableList(nests);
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
        for (QFilterNest nest : nests) {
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
