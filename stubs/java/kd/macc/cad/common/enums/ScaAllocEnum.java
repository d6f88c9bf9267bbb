// Stand-in for the shared cost library's ScaAllocEnum.
package kd.macc.cad.common.enums;

// Allocation status codes match the literals in the callers ("0" unallocated, "1" allocated,
// "2" confirmed). alloctype "1" is collection, so manual takes another code; the use-type codes
// are not visible in the callers and are plain distinct values.
public enum ScaAllocEnum {
    ALLOCSTATUS_UNALLOC("0"),
    ALLOCSTATUS_ALLOC("1"),
    ALLOCSTATUS_CONFIRM("2"),
    ALLOCTYPE_MANUAL("2"),
    USETYPE_DRIECT("1"),
    USETYPE_PUBLIC("2");

    private final String value;

    ScaAllocEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
