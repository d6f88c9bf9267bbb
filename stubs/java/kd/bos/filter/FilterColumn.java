// Stand-in for the host platform's FilterColumn.
package kd.bos.filter;

/** A column of a filter panel, bound to a field name such as "org.id". */
public class FilterColumn {

    private String fieldName;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
