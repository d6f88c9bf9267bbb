/*
 * Allocation outcome codes; each constant carries the string code that getResult returns.
 */
package kd.macc.pct.common.constants;

public enum AllocResultEnum {
    NOALLOC("0"),
    ALLSUCCESS("1"),
    PartSUCCESS("2"),
    Failure("3");
    private final String result;

    AllocResultEnum(String result) {
        this.result = result;
    }

    public String getResult() {
        return this.result;
    }
}
