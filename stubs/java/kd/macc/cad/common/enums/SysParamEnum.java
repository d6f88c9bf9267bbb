// Stand-in for the shared cost library's SysParamEnum.
package kd.macc.cad.common.enums;

// Bill source made by the system from the cost-object rules ("SYS"; others are "NEW", "EXCEL").
public enum SysParamEnum {
    COMPTYPE_SYS_OBJECTRULE("SYS");

    private final String value;

    SysParamEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
