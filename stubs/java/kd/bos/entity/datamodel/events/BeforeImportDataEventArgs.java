// Stand-in for the host platform's BeforeImportDataEventArgs.
package kd.bos.entity.datamodel.events;

import java.util.Map;

/** Raised before one imported row is loaded; the source data map may be changed in place. */
public class BeforeImportDataEventArgs {

    private final Map<String, Object> sourceData;

    public BeforeImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}
