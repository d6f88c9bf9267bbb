// Stand-in for the shared cost library's CollectObjectEnum.
package kd.macc.cad.common.enums;

// Collection objects (colobj of the collection report); the same codes name the bill types
// reconciled by the content-diff checks.
public enum CollectObjectEnum {
    RESOURCE_USE("PCT_RESOURCE"),
    MAT_ALLOC("PCT_MATALLOC");

    private final String obj;

    CollectObjectEnum(String obj) {
        this.obj = obj;
    }

    public String getObj() {
        return obj;
    }
}
