// Stand-in for the host platform's OpenStyle.
package kd.bos.form;

/** Where and how a shown form opens. */
public class OpenStyle {

    private ShowType showType;
    private String targetKey;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }
}
