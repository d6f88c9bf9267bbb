// Stand-in for the shared cost library's CalcSettleEnum.
package kd.macc.cad.business.settle.common;

// The codes are not visible from the callers; these are plain distinct values.
public enum CalcSettleEnum {
    SETTLESUB_SUCC("success"),
    SETTLESUB_FAIL("fail"),
    SETTLESUB_WARN("warn"),
    SETTLESUB_CONFIRM("confirm"),
    OPTYPE_LIST("list"),
    OPTYPE_BILL("bill"),
    OPTYPE_FORM("form");

    private final String value;

    CalcSettleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
