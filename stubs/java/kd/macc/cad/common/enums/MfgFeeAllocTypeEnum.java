// Stand-in for the shared cost library's MfgFeeAllocTypeEnum.
package kd.macc.cad.common.enums;

// Allocation-standard types: NONPROD for the between-cost-center standard
// (sca_mfgfeeallocstdnew), BASIXPROD for the in-cost-center one (sca_overheadallotcost).
// The codes are not visible in the callers; plain distinct values.
public enum MfgFeeAllocTypeEnum {
    NONPROD("NONPROD"),
    BASIXPROD("BASIXPROD");

    private final String value;

    MfgFeeAllocTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
