/*
 * Batch-import hook that marks every non-null, non-empty imported bill with source "EXCEL" before
 * saving. The save plugin and the validator read this marker to apply import-only logic.
 */
package kd.macc.pct.opplugin.allostd;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

public class ResourceUseBatchImportOp extends BatchImportPlugin {

	@Override
	protected void beforeSave(List<ImportBillData> billDataList, ImportLogger logger) {
		for (ImportBillData importBillData : billDataList) {
			if (importBillData == null || importBillData.isEmpty()) {
				continue;
			}
			importBillData.getData().put("source", "EXCEL");
		}
	}

}
