// Stand-in for the host platform's QCP.
package kd.bos.orm.query;

/** Compare operators of a QFilter, as the operator strings the code also writes literally. */
public class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String large_equals = ">=";
    public static final String less_equals = "<=";
    public static final String in = "in";
    public static final String not_in = "not in";
    public static final String is_null = "is null";
}
