// Stand-in for the shared cost library's MultiLangEnumBridge.
package kd.macc.cad.common.utils;

/** Carries an enum's display text with its resource key and resource project. */
public class MultiLangEnumBridge {

    private final String text;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String text, String resourceId, String systemType) {
        this.text = text;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    /** Without a localization store the text is returned as written. */
    public String loadKDString() {
        return text;
    }
}
