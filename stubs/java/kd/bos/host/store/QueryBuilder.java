// The in-process host stand-in: translates entity queries (select list, QFilters, order) into H2 SQL.
package kd.bos.host.store;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.meta.EntryType;
import kd.bos.orm.query.QFilter;

/**
 * One query on an entity. Field paths follow references (left joins on the referenced table) and
 * entries / multi-references (left joins giving one row per entry row); a path may omit the entry
 * name when the field exists in exactly one entry. "x_id" and "x.id" of a reference read its id
 * column (text for an entity whose ids are text). Select items: "a.b", "a.b x", "a.b as x",
 * constants ('A' as t, 0L as x, 1, 1.5, null). When filters or order go through entries that the
 * select list does not, rows are made distinct per selected entity row.
 */
final class QueryBuilder {

    /** How a column's values are read. */
    enum Kind {
        LONG, INT, DECIMAL, BOOL, DATE, STRING
    }

    static final class Node {
        final String alias;
        final DynamicObjectType type;
        final Node parent;
        final boolean multiplying;

        Node(String alias, DynamicObjectType type, Node parent, boolean multiplying) {
            this.alias = alias;
            this.type = type;
            this.parent = parent;
            this.multiplying = multiplying;
        }
    }

    static final class Col {
        final String sql;
        final Kind kind;
        final Node node;
        final boolean ref;

        Col(String sql, Kind kind, Node node, boolean ref) {
            this.sql = sql;
            this.kind = kind;
            this.node = node;
            this.ref = ref;
        }
    }

    /** A translated query: SQL, parameters, and the output columns. */
    static final class Built {
        String sql;
        final List<Object> params = new ArrayList<>();
        final List<String> aliases = new ArrayList<>();
        final List<Kind> kinds = new ArrayList<>();
    }

    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("and", "or", "not", "in", "is", "null",
            "like", "between", "exists", "true", "false", "case", "when", "then", "else", "end", "as", "asc", "desc",
            "distinct", "escape"));

    /** A select item with arithmetic between field paths: expression, then "[as] alias". */
    private static final java.util.regex.Pattern ARITHMETIC_ITEM = java.util.regex.Pattern.compile(
            "(\\S.*?[^\\s+*/-]\\s*[+*/-]\\s*.*?\\S)\\s+(?:[aA][sS]\\s+)?([A-Za-z_]\\w*)");

    private final MainEntityType root;
    private final Node rootNode;
    private final Map<String, Node> nodes = new LinkedHashMap<>();
    private final List<String> joins = new ArrayList<>();
    private int aliasSeq;

    QueryBuilder(MainEntityType root) {
        this.root = root;
        this.rootNode = new Node("t0", root, null, false);
    }

    // ---- path resolution -----------------------------------------------------------------

    Col resolve(String path) {
        List<String> toks = new ArrayList<>(Arrays.asList(path.trim().split("\\s*\\.\\s*")));
        Node node = rootNode;
        String key = "";
        for (int i = 0; i < toks.size(); i++) {
            String t = toks.get(i);
            boolean last = i == toks.size() - 1;
            DynamicObjectType type = node.type;
            IDataEntityProperty p = type.findProperty(t);
            if (p == null && t.endsWith("_id") && last
                    && type.findProperty(t.substring(0, t.length() - 3)) instanceof BasedataProp b) {
                return new Col(node.alias + "." + b.getAlias(), b.isTextId() ? Kind.STRING : Kind.LONG, node, true);
            }
            if (p == null) {
                List<String> via = entryPathTo(type, t);
                if (via == null) {
                    throw new IllegalArgumentException("Entity " + root.getName() + ": cannot resolve '" + path
                            + "' (" + type.getName() + " has no field '" + t + "')");
                }
                toks.addAll(i, via);
                i--;
                continue;
            }
            key = key.isEmpty() ? t : key + "." + t;
            if (p instanceof MulBasedataProp m) {
                EntryType item = (EntryType) m.getDynamicCollectionItemPropertyType();
                node = joinChild(key, node, item);
                if (last) {
                    return new Col(node.alias + ".fbasedataid", Kind.LONG, node, true);
                }
                String next = toks.get(i + 1);
                if (item.findProperty(next) == null && !(MulBasedataProp.BASEDATA_PROP + "_id").equals(next)) {
                    toks.add(i + 1, MulBasedataProp.BASEDATA_PROP);
                }
                continue;
            }
            if (p instanceof EntryProp e) {
                node = joinChild(key, node, (EntryType) e.getDynamicCollectionItemPropertyType());
                if (last) {
                    return pkCol(node);
                }
                continue;
            }
            if (p instanceof BasedataProp b) {
                String col = node.alias + "." + b.getAlias();
                if (last || (i == toks.size() - 2 && "id".equals(toks.get(i + 1)))) {
                    return new Col(col, b.isTextId() ? Kind.STRING : Kind.LONG, node, true);
                }
                node = joinRef(key, node, b.getComplexType(), col);
                continue;
            }
            if (!last) {
                throw new IllegalArgumentException("Entity " + root.getName() + ": '" + t + "' in '" + path
                        + "' is neither a reference nor an entry");
            }
            return new Col(node.alias + "." + ((FieldProp) p).getAlias(), kindOf(p), node, false);
        }
        throw new IllegalArgumentException("Entity " + root.getName() + ": empty field path '" + path + "'");
    }

    private Col pkCol(Node node) {
        FieldProp pk = (FieldProp) node.type.getPrimaryKey();
        return new Col(node.alias + "." + pk.getAlias(), Kind.LONG, node, false);
    }

    /** Entry names leading from {@code type} to the entry holding field {@code field}; null if none. */
    private static List<String> entryPathTo(DynamicObjectType type, String field) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp e && !(p instanceof MulBasedataProp)) {
                DynamicObjectType item = e.getDynamicCollectionItemPropertyType();
                if (item.findProperty(field) != null) {
                    return new ArrayList<>(List.of(p.getName()));
                }
                List<String> deeper = entryPathTo(item, field);
                if (deeper != null) {
                    deeper.add(0, p.getName());
                    return deeper;
                }
            }
        }
        return null;
    }

    private Node joinChild(String key, Node parent, EntryType item) {
        Node node = nodes.get(key);
        if (node == null) {
            node = new Node("t" + (++aliasSeq), item, parent, true);
            String parentPk = ((FieldProp) parent.type.getPrimaryKey()).getAlias();
            joins.add(" LEFT JOIN " + item.getAlias() + " " + node.alias + " ON " + node.alias + "."
                    + item.getParentColumn() + " = " + parent.alias + "." + parentPk);
            nodes.put(key, node);
        }
        return node;
    }

    private Node joinRef(String key, Node parent, MainEntityType refType, String refColumn) {
        Node node = nodes.get(key);
        if (node == null) {
            node = new Node("t" + (++aliasSeq), refType, parent, false);
            String pk = ((FieldProp) refType.getPrimaryKey()).getAlias();
            joins.add(" LEFT JOIN " + refType.getAlias() + " " + node.alias + " ON " + node.alias + "." + pk
                    + " = " + refColumn);
            nodes.put(key, node);
        }
        return node;
    }

    static Kind kindOf(IDataEntityProperty p) {
        if (p instanceof LongProp || p instanceof BasedataProp) {
            return Kind.LONG;
        }
        if (p instanceof IntegerProp) {
            return Kind.INT;
        }
        if (p instanceof DecimalProp) {
            return Kind.DECIMAL;
        }
        if (p instanceof BooleanProp) {
            return Kind.BOOL;
        }
        if (p instanceof DateTimeProp) {
            return Kind.DATE;
        }
        return Kind.STRING;
    }

    static DataType dataType(Kind kind) {
        return switch (kind) {
            case LONG -> DataType.LongType;
            case INT -> DataType.IntegerType;
            case DECIMAL -> DataType.BigDecimalType;
            case BOOL -> DataType.BooleanType;
            case DATE -> DataType.TimestampType;
            case STRING -> DataType.StringType;
        };
    }

    // ---- select list ---------------------------------------------------------------------

    private static final class Item {
        String alias;
        String sql;
        Kind kind;
        Node node;
        Object constant;
        boolean isConstant;
    }

    static List<String> splitTopLevel(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder cur = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '\'') {
                quoted = !quoted;
            } else if (!quoted && ch == '(') {
                depth++;
            } else if (!quoted && ch == ')') {
                depth--;
            } else if (!quoted && depth == 0 && ch == ',') {
                if (!cur.toString().isBlank()) {
                    parts.add(cur.toString().trim());
                }
                cur.setLength(0);
                continue;
            }
            cur.append(ch);
        }
        if (!cur.toString().isBlank()) {
            parts.add(cur.toString().trim());
        }
        return parts;
    }

    private Item selectItem(String text, List<Object> params) {
        Item item = new Item();
        java.util.regex.Matcher arith = ARITHMETIC_ITEM.matcher(text.trim());
        if (!text.trim().startsWith("'") && arith.matches()) {
            // "a.b + c.d as x": field paths become columns (OrmInput lists of the reports).
            item.alias = arith.group(2);
            item.sql = "(" + raw(arith.group(1), new Object[0], params) + ")";
            item.kind = Kind.INT;
            java.util.regex.Matcher w = java.util.regex.Pattern.compile("[A-Za-z_][\\w.]*(?!\\s*\\()").matcher(arith.group(1));
            while (w.find()) {
                if (!KEYWORDS.contains(w.group().toLowerCase(Locale.ROOT))) {
                    Kind k = resolve(w.group()).kind;
                    item.kind = k == Kind.DECIMAL || item.kind == Kind.DECIMAL ? Kind.DECIMAL
                            : k == Kind.LONG || item.kind == Kind.LONG ? Kind.LONG : item.kind;
                }
            }
            return item;
        }
        String expr;
        String rest;
        if (text.startsWith("'")) {
            int close = text.indexOf('\'', 1);
            while (close > 0 && close + 1 < text.length() && text.charAt(close + 1) == '\'') {
                close = text.indexOf('\'', close + 2);
            }
            if (close < 0) {
                throw new IllegalArgumentException("Unclosed quote in select item: " + text);
            }
            expr = text.substring(0, close + 1);
            rest = text.substring(close + 1).trim();
        } else {
            String[] t = text.split("\\s+", 2);
            expr = t[0];
            rest = t.length > 1 ? t[1].trim() : "";
        }
        String alias;
        if (rest.isEmpty()) {
            alias = expr;
        } else {
            String[] t = rest.split("\\s+");
            if (t.length == 2 && t[0].equalsIgnoreCase("as")) {
                alias = t[1];
            } else if (t.length == 1) {
                alias = t[0];
            } else {
                throw new IllegalArgumentException("Cannot read select item: " + text);
            }
        }
        item.alias = alias;
        if (constant(expr, item)) {
            String type = switch (item.kind) {
                case LONG -> "BIGINT";
                case INT -> "INT";
                case DECIMAL -> "DECIMAL(38,10)";
                case BOOL -> "BOOLEAN";
                case DATE -> "TIMESTAMP";
                case STRING -> "VARCHAR";
            };
            if (item.constant == null) {
                item.sql = "CAST(NULL AS " + type + ")";
            } else {
                item.sql = "CAST(? AS " + type + ")";
                params.add(item.constant);
            }
            return item;
        }
        if (expr.contains("(")) {
            throw new IllegalArgumentException("Functions are not supported in select lists: " + text);
        }
        Col col = resolve(expr);
        item.sql = col.sql;
        item.kind = col.kind;
        item.node = col.node;
        return item;
    }

    private static boolean constant(String expr, Item item) {
        item.isConstant = true;
        if (expr.startsWith("'")) {
            item.kind = Kind.STRING;
            item.constant = expr.substring(1, expr.length() - 1).replace("''", "'");
        } else if (expr.matches("-?\\d+[lL]")) {
            item.kind = Kind.LONG;
            item.constant = Long.valueOf(expr.substring(0, expr.length() - 1));
        } else if (expr.matches("-?\\d+")) {
            item.kind = Kind.INT;
            item.constant = Integer.valueOf(expr);
        } else if (expr.matches("-?\\d*\\.\\d+[dDfF]?")) {
            item.kind = Kind.DECIMAL;
            item.constant = new BigDecimal(expr.replaceAll("[dDfF]$", ""));
        } else if (expr.equalsIgnoreCase("null")) {
            item.kind = Kind.STRING;
            item.constant = null;
        } else if (expr.equalsIgnoreCase("true") || expr.equalsIgnoreCase("false")) {
            item.kind = Kind.BOOL;
            item.constant = Boolean.valueOf(expr.toLowerCase(Locale.ROOT));
        } else {
            item.isConstant = false;
        }
        return item.isConstant;
    }

    // ---- filters -------------------------------------------------------------------------

    String where(QFilter filter, List<Object> params) {
        StringBuilder sb = new StringBuilder("(").append(leaf(filter, params)).append(')');
        for (QFilter.QFilterNest nest : filter.getNests()) {
            sb.append(' ').append(nest.getOp().toUpperCase(Locale.ROOT)).append(' ').append(where(nest.getFilter(), params));
        }
        return "(" + sb + ")";
    }

    private String leaf(QFilter f, List<Object> params) {
        if (f.getExpr() != null) {
            return raw(f.getExpr(), f.getExprParams(), params);
        }
        Col c = resolve(f.getProperty());
        String cp = f.getCP() == null ? "" : f.getCP().trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        Object v = f.getValue();
        List<Object> list = asList(v);
        if ("==".equals(cp)) {
            cp = "=";
        }
        switch (cp) {
            case "=":
                if (list != null) {
                    return in(c, list, false, params);
                }
                if (v == null || blankText(c, v)) {
                    return isNull(c);
                }
                params.add(value(c, v));
                return c.sql + " = ?";
            case "!=":
            case "<>":
                if (list != null) {
                    return in(c, list, true, params);
                }
                if (v == null || blankText(c, v)) {
                    return notNull(c);
                }
                params.add(value(c, v));
                return c.sql + " <> ?";
            case ">":
            case ">=":
            case "<":
            case "<=":
                params.add(value(c, v));
                return c.sql + " " + cp + " ?";
            case "in":
            case "not in":
                if (list == null) {
                    list = new ArrayList<>();
                    if (v != null) {
                        list.add(v);
                    }
                }
                return in(c, list, cp.startsWith("not"), params);
            case "like":
            case "not like":
                params.add(v == null ? null : v.toString());
                return c.sql + ("like".equals(cp) ? " LIKE ?" : " NOT LIKE ?");
            case "is null":
                return isNull(c);
            case "is not null":
                return notNull(c);
            default:
                throw new IllegalArgumentException("Unsupported QFilter operator '" + f.getCP() + "' on " + f.getProperty());
        }
    }

    private String in(Col c, List<Object> list, boolean not, List<Object> params) {
        if (list.isEmpty()) {
            return not ? "1=1" : "1=0";
        }
        StringBuilder sb = new StringBuilder(c.sql).append(not ? " NOT IN (" : " IN (");
        for (int i = 0; i < list.size(); i++) {
            sb.append(i == 0 ? "?" : ",?");
            params.add(value(c, list.get(i)));
        }
        return sb.append(')').toString();
    }

    private static String isNull(Col c) {
        if (c.ref && c.kind == Kind.LONG) {
            return "(" + c.sql + " IS NULL OR " + c.sql + " = 0)";
        }
        if (c.kind == Kind.STRING) {
            return "(" + c.sql + " IS NULL OR TRIM(" + c.sql + ") = '')";
        }
        return c.sql + " IS NULL";
    }

    /** A blank text (the host stores an empty text as " ") compared with a text column: a test for blank. */
    private static boolean blankText(Col c, Object v) {
        return c.kind == Kind.STRING && v instanceof String s && s.isBlank();
    }

    private static String notNull(Col c) {
        if (c.ref && c.kind == Kind.LONG) {
            return "(" + c.sql + " IS NOT NULL AND " + c.sql + " <> 0)";
        }
        if (c.kind == Kind.STRING) {
            return "(" + c.sql + " IS NOT NULL AND TRIM(" + c.sql + ") <> '')";
        }
        return c.sql + " IS NOT NULL";
    }

    private static Object value(Col c, Object v) {
        if (v instanceof DynamicObject d) {
            v = d.getPkValue();
        }
        if (c.kind == Kind.BOOL && v != null && !(v instanceof Boolean)) {
            return Values.toBoolean(v);
        }
        if (c.kind == Kind.STRING && v != null && !(v instanceof String)) {
            return Values.toStr(v);
        }
        return v;
    }

    /** A list for collection and array values; null for a scalar. */
    static List<Object> asList(Object v) {
        if (v instanceof Collection<?> c) {
            return new ArrayList<>(c);
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0, n = Array.getLength(v); i < n; i++) {
                list.add(Array.get(v, i));
            }
            return list;
        }
        return null;
    }

    /** A raw expression of QFilter.of: field paths become columns; "?" takes the next parameter. */
    private String raw(String expr, Object[] exprParams, List<Object> params) {
        StringBuilder out = new StringBuilder();
        int pi = 0;
        int n = expr.length();
        int i = 0;
        while (i < n) {
            char ch = expr.charAt(i);
            if (ch == '\'') {
                int j = i + 1;
                while (j < n) {
                    if (expr.charAt(j) == '\'') {
                        if (j + 1 < n && expr.charAt(j + 1) == '\'') {
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    j++;
                }
                out.append(expr, i, Math.min(j + 1, n));
                i = j + 1;
            } else if (ch == '?') {
                if (pi >= exprParams.length) {
                    throw new IllegalArgumentException("Too few parameters for filter: " + expr);
                }
                out.append('?');
                params.add(exprParams[pi++]);
                i++;
            } else if (Character.isLetter(ch) || ch == '_') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(expr.charAt(j)) || expr.charAt(j) == '_' || expr.charAt(j) == '.')) {
                    j++;
                }
                String word = expr.substring(i, j);
                int k = j;
                while (k < n && expr.charAt(k) == ' ') {
                    k++;
                }
                if ((k < n && expr.charAt(k) == '(') || KEYWORDS.contains(word.toLowerCase(Locale.ROOT))) {
                    out.append(word);
                } else {
                    out.append(resolve(word).sql);
                }
                i = j;
            } else if (Character.isDigit(ch)) {
                int j = i;
                while (j < n && (Character.isDigit(expr.charAt(j)) || expr.charAt(j) == '.')) {
                    j++;
                }
                out.append(expr, i, j);
                if (j < n && (expr.charAt(j) == 'L' || expr.charAt(j) == 'l')) {
                    j++;
                }
                i = j;
            } else if (ch == '=' && i + 1 < n && expr.charAt(i + 1) == '=') {
                out.append('=');
                i += 2;
            } else {
                out.append(ch);
                i++;
            }
        }
        return out.toString();
    }

    // ---- whole query ---------------------------------------------------------------------

    Built build(String selectFields, QFilter[] filters, String orderBy, int top) {
        if (selectFields == null || selectFields.isBlank()) {
            throw new IllegalArgumentException("Empty select list on " + root.getName());
        }
        Built built = new Built();
        List<Object> selectParams = new ArrayList<>();
        List<Item> items = new ArrayList<>();
        for (String text : splitTopLevel(selectFields)) {
            items.add(selectItem(text, selectParams));
        }
        List<Object> whereParams = new ArrayList<>();
        List<String> conditions = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    conditions.add(where(f, whereParams));
                }
            }
        }
        List<String> orderExprs = new ArrayList<>();
        List<String> orderDirs = new ArrayList<>();
        List<Node> orderNodes = new ArrayList<>();
        if (orderBy != null && !orderBy.isBlank()) {
            for (String part : splitTopLevel(orderBy)) {
                String[] t = part.trim().split("\\s+");
                String dir = t.length > 1 && t[1].equalsIgnoreCase("desc") ? "DESC" : "ASC";
                Item byAlias = null;
                for (Item it : items) {
                    if (it.alias.equalsIgnoreCase(t[0]) && !it.isConstant) {
                        byAlias = it;
                        break;
                    }
                }
                if (byAlias != null) {
                    orderExprs.add(byAlias.sql);
                    orderNodes.add(byAlias.node);
                } else {
                    Col c = resolve(t[0]);
                    orderExprs.add(c.sql);
                    orderNodes.add(c.node);
                }
                orderDirs.add(dir);
            }
        }
        // Rows multiply through entries; when an entry is joined only for filters or order, make
        // the rows distinct per selected row (root pk and the pks of the selected entries).
        Set<Node> identity = new java.util.LinkedHashSet<>();
        for (Item it : items) {
            for (Node nd = it.node; nd != null; nd = nd.parent) {
                if (nd.multiplying) {
                    identity.add(nd);
                }
            }
        }
        boolean distinct = nodes.values().stream().anyMatch(nd -> nd.multiplying && !identity.contains(nd));

        String from = " FROM " + root.getAlias() + " t0" + String.join("", joins)
                + (conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions));
        StringBuilder sql = new StringBuilder("SELECT ");
        if (!distinct) {
            for (int i = 0; i < items.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(items.get(i).sql).append(" AS ")
                        .append(Store.quote(items.get(i).alias));
            }
            sql.append(from);
            for (int i = 0; i < orderExprs.size(); i++) {
                sql.append(i == 0 ? " ORDER BY " : ", ").append(orderExprs.get(i)).append(' ').append(orderDirs.get(i));
            }
        } else {
            StringBuilder inner = new StringBuilder("SELECT DISTINCT ").append(pkCol(rootNode).sql).append(" AS \"__k0\"");
            int k = 1;
            for (Node nd : identity) {
                inner.append(", ").append(pkCol(nd).sql).append(" AS \"__k").append(k++).append('"');
            }
            for (int i = 0; i < items.size(); i++) {
                inner.append(", ").append(items.get(i).sql).append(" AS \"__c").append(i).append('"');
            }
            for (int i = 0; i < orderExprs.size(); i++) {
                inner.append(", ").append(orderExprs.get(i)).append(" AS \"__o").append(i).append('"');
            }
            inner.append(from);
            for (int i = 0; i < items.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append("\"__c").append(i).append("\" AS ").append(Store.quote(items.get(i).alias));
            }
            sql.append(" FROM (").append(inner).append(") q");
            for (int i = 0; i < orderExprs.size(); i++) {
                sql.append(i == 0 ? " ORDER BY " : ", ").append("\"__o").append(i).append("\" ").append(orderDirs.get(i));
            }
        }
        if (top > 0) {
            sql.append(" LIMIT ").append(top);
        }
        built.sql = sql.toString();
        built.params.addAll(selectParams);
        built.params.addAll(whereParams);
        for (Item it : items) {
            built.aliases.add(it.alias);
            built.kinds.add(it.kind);
        }
        return built;
    }

    /** Converts a value read from H2 to the Java type of the column kind. */
    static Object convert(Kind kind, Object v) {
        if (v == null) {
            return null;
        }
        return switch (kind) {
            case LONG -> Values.toLong(v);
            case INT -> Values.toInteger(v);
            case DECIMAL -> Values.toBigDecimal(v);
            case BOOL -> Values.toBoolean(v);
            case DATE -> Values.toDate(v);
            case STRING -> Values.toStr(v);
        };
    }
}
