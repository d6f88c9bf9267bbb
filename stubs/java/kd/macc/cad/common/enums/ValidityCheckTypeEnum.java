// Stand-in for the shared cost library's ValidityCheckTypeEnum.
package kd.macc.cad.common.enums;

// Check type passed to the check-task form. The code is not visible in the callers; plain value.
public enum ValidityCheckTypeEnum {
    CHECK_TER("TER");

    private final String value;

    ValidityCheckTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
