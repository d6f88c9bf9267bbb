// Stand-in for the host platform's QCP.
package kd.bos.orm.query;

/** Comparison operators for QFilter; each constant is the operator text the filter uses literally. */
public class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String large_equals = ">=";
    public static final String less_equals = "<=";
    public static final String in = "in";
    public static final String not_in = "not in";
    public static final String is_null = "is null";
}
