// Stand-in for the host platform's ReportColumn.
package kd.bos.entity.report;

/** One report column and its display settings. */
public class ReportColumn extends AbstractReportColumn {

    private String fieldKey;
    private String fieldType;
    private boolean hide;
    private boolean zeroShow;
    private boolean hyperlink;
    private String currencyField;
    private String measureUnitField;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    /** Type name such as "amount", "price", "qty". */
    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    /**
     * In this stub the zero-show, currency-field and measure-unit-field settings are only stored,
     * with no getter, so they change nothing, whereas in the platform they affect how the report
     * grid shows zero values and formats amounts and quantities.
     */
    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public void setCurrencyField(String currencyField) {
        this.currencyField = currencyField;
    }

    public void setMeasureUnitField(String measureUnitField) {
        this.measureUnitField = measureUnitField;
    }
}
