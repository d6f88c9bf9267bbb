/*
 * Runs after grouping to fill unit prices, using the precision from the report parameters. It then
 * sorts rows by period ascending, then by allocation bill number and cost object number.
 */
package kd.macc.pct.report.alloc.matalloc;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * 物料费用分配表-数据处理<br/>
 *
 */
public class PctMatAllocHandleGroupRow implements IDataXTransform {

	private final PctMatAllocRptParam reportParam;
	
	private final ReportDataCtx ctx;

	public PctMatAllocHandleGroupRow(PctMatAllocRptParam reportParam, ReportDataCtx ctx) {
		this.reportParam = reportParam;
		this.ctx = ctx;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		srcData =srcData.map(new PctMatAllocCalcPriceFunction(reportParam.getPricePrecision()));
		srcData = srcData.orderBy(new String[] {"period asc", "allocbillno", "costobejctnum"});
		return srcData;
	}
}
