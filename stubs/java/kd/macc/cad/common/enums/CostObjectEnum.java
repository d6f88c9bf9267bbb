// Stand-in for the shared cost library's CostObjectEnum.
package kd.macc.cad.common.enums;

// Cost-object business types, as queried with literals elsewhere ("XM" project, "WBS").
public enum CostObjectEnum {
    BIZTYPE_XM("XM"),
    BIZTYPE_WBS("WBS");

    private final String value;

    CostObjectEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
