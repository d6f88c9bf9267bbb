// Stand-in for the host platform's BatchImportPlugin.
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;

/** Base of import plug-ins; beforeSave runs on the read bills before they are saved and does nothing here. */
public abstract class BatchImportPlugin {

    protected void beforeSave(List<ImportBillData> billDataList, ImportLogger logger) {
    }
}
