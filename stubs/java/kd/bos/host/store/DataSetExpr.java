// The in-process host stand-in: translates the algo DataSet expression dialect into H2 SQL.
package kd.bos.host.store;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

/**
 * The expressions of filter / select / executeSql / join selects are SQL-like. Only what the
 * dialect writes differently from H2 is translated: "==" (and "!="), long literals "123L",
 * "x == null" / "x != null" as null tests, double-quoted strings, exponent literals, boolean fields
 * compared with '0' / '1' / 0 / 1, and Java type names in Cast(x as String). Field names are
 * resolved case-insensitively against the row metas in scope and become quoted column references.
 */
public final class DataSetExpr {

    private DataSetExpr() {
    }

    /** A column that a field name resolves to. */
    public record Ref(String sql, String name, DataType type) {
    }

    /** Resolves the field names of an expression; null when unknown. */
    public interface Scope {
        Ref resolve(String name);

        String fieldList();
    }

    /** The fields of one row meta, read through a table alias. */
    public static Scope scope(RowMeta meta, String qualifier) {
        return new Scope() {
            @Override
            public Ref resolve(String name) {
                int i = meta.getFieldIndex(name, false);
                if (i < 0) {
                    return null;
                }
                String field = meta.getFieldName(i);
                return new Ref(qualifier + "." + Store.quote(field), field, meta.getField(i).getDataType());
            }

            @Override
            public String fieldList() {
                return String.join(",", meta.getFieldNames());
            }
        };
    }

    /** Names are looked up in {@code first}, then in {@code second}. */
    public static Scope either(Scope first, Scope second) {
        return new Scope() {
            @Override
            public Ref resolve(String name) {
                Ref r = first.resolve(name);
                return r != null ? r : second.resolve(name);
            }

            @Override
            public String fieldList() {
                return first.fieldList() + " | " + second.fieldList();
            }
        };
    }

    // ---- tokens ----------------------------------------------------------------------------

    enum K {
        STR, NUM, ID, OP, LP, RP, COMMA
    }

    record Tok(K k, String text, int start, int end) {
        boolean is(String s) {
            return text.equalsIgnoreCase(s);
        }
    }

    private static final Set<String> KEYWORDS = new HashSet<>(List.of("and", "or", "not", "in", "is", "null",
            "like", "between", "case", "when", "then", "else", "end", "true", "false", "distinct", "exists",
            "escape", "as"));

    static boolean keyword(Tok t) {
        return t.k == K.ID && KEYWORDS.contains(t.text.toLowerCase(Locale.ROOT));
    }

    static List<Tok> tokenize(String s) {
        List<Tok> toks = new ArrayList<>();
        int n = s.length();
        int i = 0;
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                StringBuilder sb = new StringBuilder();
                int j = i + 1;
                while (true) {
                    if (j >= n) {
                        throw new IllegalArgumentException("Unclosed string in expression: " + s);
                    }
                    char d = s.charAt(j);
                    if (d == c) {
                        if (j + 1 < n && s.charAt(j + 1) == c) {
                            sb.append(c);
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    sb.append(d);
                    j++;
                }
                toks.add(new Tok(K.STR, sb.toString(), i, j + 1));
                i = j + 1;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                int j = i;
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                if (j < n && (s.charAt(j) == 'e' || s.charAt(j) == 'E')) {
                    int k = j + 1;
                    if (k < n && (s.charAt(k) == '+' || s.charAt(k) == '-')) {
                        k++;
                    }
                    if (k < n && Character.isDigit(s.charAt(k))) {
                        j = k;
                        while (j < n && Character.isDigit(s.charAt(j))) {
                            j++;
                        }
                    }
                }
                if (j < n && "lLdDfF".indexOf(s.charAt(j)) >= 0
                        && (j + 1 >= n || !Character.isLetterOrDigit(s.charAt(j + 1)))) {
                    j++;
                }
                toks.add(new Tok(K.NUM, s.substring(i, j), i, j));
                i = j;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '$'
                        || s.charAt(j) == '.')) {
                    j++;
                }
                toks.add(new Tok(K.ID, s.substring(i, j), i, j));
                i = j;
            } else if (c == '(') {
                toks.add(new Tok(K.LP, "(", i, i + 1));
                i++;
            } else if (c == ')') {
                toks.add(new Tok(K.RP, ")", i, i + 1));
                i++;
            } else if (c == ',') {
                toks.add(new Tok(K.COMMA, ",", i, i + 1));
                i++;
            } else {
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                if (List.of("==", "!=", "<>", "<=", ">=", "&&", "||").contains(two)) {
                    toks.add(new Tok(K.OP, two, i, i + 2));
                    i += 2;
                } else if ("=<>+-*/%!".indexOf(c) >= 0) {
                    toks.add(new Tok(K.OP, String.valueOf(c), i, i + 1));
                    i++;
                } else {
                    throw new IllegalArgumentException("Unexpected '" + c + "' in expression: " + s);
                }
            }
        }
        return toks;
    }

    // ---- translation -----------------------------------------------------------------------

    /** The SQL of one expression; field names become column references of the scope. */
    public static String translate(String expr, Scope scope) {
        return translate(tokenize(expr), expr, scope);
    }

    static String translate(List<Tok> toks, String source, Scope scope) {
        StringBuilder out = new StringBuilder();
        int depth = 0;
        DataType lastRefType = null;
        for (int i = 0; i < toks.size(); i++) {
            Tok t = toks.get(i);
            Tok next = i + 1 < toks.size() ? toks.get(i + 1) : null;
            DataType refType = null;
            String sql;
            switch (t.k) {
                case STR -> sql = quoteString(t.text);
                case NUM -> sql = number(t.text);
                case LP -> {
                    depth++;
                    sql = "(";
                }
                case RP -> {
                    depth--;
                    sql = ")";
                }
                case COMMA -> sql = ",";
                case OP -> {
                    String op = t.text;
                    boolean eq = op.equals("==") || op.equals("=");
                    boolean ne = op.equals("!=") || op.equals("<>");
                    if ((eq || ne) && next != null && next.k == K.ID && next.is("null")) {
                        sql = eq ? "IS NULL" : "IS NOT NULL";
                        i++;
                    } else if ((eq || ne) && lastRefType == DataType.BooleanType && next != null
                            && booleanLiteral(next) != null) {
                        sql = (eq ? "= " : "<> ") + booleanLiteral(next);
                        i++;
                    } else {
                        sql = switch (op) {
                            case "==" -> "=";
                            case "!=" -> "<>";
                            case "&&" -> "AND";
                            case "!" -> "NOT";
                            default -> op;
                        };
                    }
                }
                default -> {
                    String lower = t.text.toLowerCase(Locale.ROOT);
                    if (lower.equals("as") && depth > 0 && next != null && next.k == K.ID && castType(next.text) != null) {
                        sql = "AS " + castType(next.text);
                        i++;
                    } else if (keyword(t)) {
                        sql = t.text.toUpperCase(Locale.ROOT);
                    } else if (next != null && next.k == K.LP) {
                        sql = t.text;
                    } else {
                        Ref ref = scope.resolve(t.text);
                        if (ref == null) {
                            throw new IllegalArgumentException("Unknown field '" + t.text + "' in expression '"
                                    + source + "' (fields: " + scope.fieldList() + ")");
                        }
                        sql = ref.sql();
                        refType = ref.type();
                    }
                }
            }
            lastRefType = refType;
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(sql);
        }
        return out.toString();
    }

    private static String booleanLiteral(Tok t) {
        String v = t.text.trim().toLowerCase(Locale.ROOT);
        if ((t.k == K.NUM || t.k == K.STR) && (v.equals("1") || v.equals("0"))) {
            return v.equals("1") ? "TRUE" : "FALSE";
        }
        if (t.k == K.STR && (v.equals("true") || v.equals("false"))) {
            return v.toUpperCase(Locale.ROOT);
        }
        return null;
    }

    private static String castType(String javaType) {
        return switch (javaType.toLowerCase(Locale.ROOT)) {
            case "string", "varchar" -> "VARCHAR";
            case "long", "bigint" -> "BIGINT";
            case "int", "integer" -> "INT";
            case "bigdecimal", "decimal", "numeric" -> DataSets.sqlType(DataType.BigDecimalType);
            case "double", "float" -> "DOUBLE PRECISION";
            case "boolean" -> "BOOLEAN";
            case "date", "timestamp", "datetime" -> "TIMESTAMP";
            default -> null;
        };
    }

    static String number(String t) {
        char last = t.charAt(t.length() - 1);
        if (last == 'L' || last == 'l') {
            return "CAST(" + t.substring(0, t.length() - 1) + " AS BIGINT)";
        }
        if ("dDfF".indexOf(last) >= 0) {
            return "CAST(" + new BigDecimal(t.substring(0, t.length() - 1)).toPlainString() + " AS DOUBLE PRECISION)";
        }
        if (t.indexOf('e') >= 0 || t.indexOf('E') >= 0) {
            return new BigDecimal(t).toPlainString();
        }
        return t;
    }

    public static String quoteString(String s) {
        return "'" + s.replace("'", "''") + "'";
    }

    /** A typed SQL constant for a value (addFields of algox, literals of the host). */
    public static String literal(Object v, DataType type) {
        String sqlType = DataSets.sqlType(type);
        if (v == null) {
            return "CAST(NULL AS " + sqlType + ")";
        }
        Object c = DataSets.convert(type, v);
        String lit;
        if (c instanceof String s) {
            lit = quoteString(s);
        } else if (c instanceof BigDecimal b) {
            lit = b.toPlainString();
        } else if (c instanceof Double d) {
            lit = BigDecimal.valueOf(d).toPlainString();
        } else if (c instanceof Boolean b) {
            lit = b ? "TRUE" : "FALSE";
        } else if (c instanceof Date d) {
            lit = "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(d) + "'";
        } else {
            lit = c.toString();
        }
        return "CAST(" + lit + " AS " + sqlType + ")";
    }

    // ---- select items ----------------------------------------------------------------------

    /** One item of a select list: its expression and the output name (null: the field's own name). */
    public record Item(String expr, String alias) {
    }

    /** Splits at commas outside quotes and parentheses. */
    public static List<String> splitTopLevel(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        char quote = 0;
        int from = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                if (!s.substring(from, i).isBlank()) {
                    parts.add(s.substring(from, i).trim());
                }
                from = i + 1;
            }
        }
        if (!s.substring(from).isBlank()) {
            parts.add(s.substring(from).trim());
        }
        return parts;
    }

    /** Items of select lists given as strings, each possibly holding several comma-separated items. */
    public static List<Item> items(String... lists) {
        List<Item> items = new ArrayList<>();
        if (lists == null) {
            return items;
        }
        for (String list : lists) {
            if (list == null) {
                continue;
            }
            for (String text : splitTopLevel(list)) {
                items.add(item(text));
            }
        }
        return items;
    }

    /** "expr", "expr alias" or "expr as alias". */
    public static Item item(String text) {
        List<Tok> toks = tokenize(text);
        int n = toks.size();
        if (n >= 2) {
            Tok last = toks.get(n - 1);
            Tok prev = toks.get(n - 2);
            if (last.k == K.ID && !keyword(last)) {
                if (prev.k == K.ID && prev.is("as") && n >= 3) {
                    return new Item(text.substring(0, prev.start).trim(), last.text);
                }
                boolean operandEnd = prev.k == K.NUM || prev.k == K.STR || prev.k == K.RP
                        || (prev.k == K.ID && (!keyword(prev) || prev.is("end") || prev.is("null")
                        || prev.is("true") || prev.is("false")));
                if (operandEnd) {
                    return new Item(text.substring(0, last.start).trim(), last.text);
                }
            }
        }
        return new Item(text.trim(), null);
    }

    /** The single field name an expression consists of, or null. */
    public static String bareField(String expr) {
        List<Tok> toks = tokenize(expr);
        return toks.size() == 1 && toks.get(0).k == K.ID && !keyword(toks.get(0)) ? toks.get(0).text : null;
    }

    /** For "sum(f)" / "max(f)" / "min(f)" of a single field: the field name; else null. */
    public static String aggregatedField(String expr) {
        List<Tok> toks = tokenize(expr);
        if (toks.size() == 4 && toks.get(0).k == K.ID && toks.get(1).k == K.LP && toks.get(2).k == K.ID
                && toks.get(3).k == K.RP && List.of("sum", "max", "min").contains(toks.get(0).text.toLowerCase(Locale.ROOT))) {
            return toks.get(2).text;
        }
        return null;
    }

    // ---- executeSql ------------------------------------------------------------------------

    /** The clauses of "select ... [where ...] [group by ...] [having ...] [order by ...]". */
    public record Query(String select, String where, String groupBy, String having, String orderBy) {
    }

    public static Query parseQuery(String sql) {
        List<Tok> toks = tokenize(sql);
        if (toks.isEmpty() || !toks.get(0).is("select")) {
            throw new IllegalArgumentException("executeSql expects 'select ...': " + sql);
        }
        String[] parts = new String[5];
        int current = 0;
        int from = toks.get(0).end;
        int depth = 0;
        for (int i = 1; i < toks.size(); i++) {
            Tok t = toks.get(i);
            if (t.k == K.LP) {
                depth++;
            } else if (t.k == K.RP) {
                depth--;
            }
            if (depth != 0 || t.k != K.ID) {
                continue;
            }
            int clause = -1;
            int end = t.end;
            boolean by = i + 1 < toks.size() && toks.get(i + 1).is("by");
            if (t.is("where")) {
                clause = 1;
            } else if (t.is("group") && by) {
                clause = 2;
                end = toks.get(++i).end;
            } else if (t.is("having")) {
                clause = 3;
            } else if (t.is("order") && by) {
                clause = 4;
                end = toks.get(++i).end;
            } else if (t.is("from")) {
                throw new IllegalArgumentException("executeSql runs on the data set itself; no FROM expected: " + sql);
            }
            if (clause > 0) {
                parts[current] = sql.substring(from, t.start).trim();
                current = clause;
                from = end;
            }
        }
        parts[current] = sql.substring(from).trim();
        return new Query(parts[0], parts[1], parts[2], parts[3], parts[4]);
    }
}
