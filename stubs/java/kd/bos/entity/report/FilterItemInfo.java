// Stand-in for the host platform's FilterItemInfo.
package kd.bos.entity.report;

/** One filter value of a report: field key and value. */
public class FilterItemInfo {

    private final String propName;
    private final Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }
}
