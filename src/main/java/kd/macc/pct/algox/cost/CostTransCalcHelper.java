/*
 * Turns per-level calculation problems into a check-detail bill. When entry rows already exist
 * under an id, dealLevelCalcError saves a pct_costreportdetail header with that same id, then
 * reports whether any of its entries has status 1. The two private methods are reached only
 * through that entry point.
 */
package kd.macc.pct.algox.cost;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 描述: 项目成本结转算法工具类型
 **/
public class CostTransCalcHelper {
	private static final Log logger = LogFactory.getLog(CostTransCalcHelper.class);

	private CostTransCalcHelper() {

	}

	/**
	 * 处理分级计算结果，若某一层级形成了检查明细，则生成检查明细单据并判断是否存在提醒项
	 * 
	 * @param args
	 * @param entryId
	 * @param curItem
	 * @return 是否存在提醒项
	 */
	public static boolean dealLevelCalcError(CostTransCalcArgs args, long entryId, String curItem) {
		// When no entry row carries this id, nothing is written and false is returned.
		if (isNeedGenerateBill(entryId)) {
			createCalcCheckDetail(args, entryId, curItem);
			QFilter idFilter = new QFilter("id", "=", entryId);
			boolean isHasWarn = false;
			try (DataSet checkDetailDs = QueryServiceHelper.queryDataSet("pctCostTransCheckDetail",
					"pct_costreportdetail", "id,entryentity.id entryId,entryentity.status status", idFilter.toArray(),
					null);) {
				// Every row is scanned, and a single entry with status 1 is enough to return true.
				for (Row row : checkDetailDs) {
					if ("1".equals(row.getString("status"))) {
						isHasWarn = true;
					}
				}
			}
			return isHasWarn;
		}
		return false;
	}

	/**
	 * 生成计算过程中的检查明细
	 * 
	 * @param args
	 * @param entryId
	 * @param itemName
	 */
	private static void createCalcCheckDetail(CostTransCalcArgs args, long entryId, String itemName) {
		// The header reuses entryId as its own id so it sits over the entry rows already stored
		// under that id; it is stamped with the run's org, account, period, currency and the
		// current time.
		DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("pct_costreportdetail");
		checkDetail.set("id", entryId);
		checkDetail.set("org", args.getOrgId());
		checkDetail.set("costaccount", args.getCostAccountId());
		checkDetail.set("period", args.getPeriodId());
		checkDetail.set("currency", args.getCurrencyId());
		checkDetail.set("checkitemdesc",
				String.format(ResManager.loadKDString("%s-过程中存在的提醒项", "CostTransCalcHelper_0", "macc-pct",
						new Object[0]), itemName));
		checkDetail.set("calcdate", TimeServiceHelper.now());
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("pct_costreportdetail");
		SaveServiceHelper.save(mainEntityType, new DynamicObject[] { checkDetail });
		logger.info("创建项目成本结转检查明细单据完成，entryId={}, item={}", entryId, itemName);
	}

	/**
	 * 判断taskDetailId是否需要产生单据
	 * 
	 * @param taskDetailId
	 * @return
	 */
	private static boolean isNeedGenerateBill(long taskDetailId) {
		// Counts entry rows in T_PCT_COSTRPDTENTRY whose FId equals the id, using the cal route;
		// an empty result or a null count leaves size at 0, which means no bill.
		int size = 0;

		String strSql = "SELECT count(1) value FROM T_PCT_COSTRPDTENTRY WHERE FId = " + taskDetailId;
		try (DataSet batSizeData = DB.queryDataSet("PctCostTransGetEntrySize", new DBRoute("cal"), strSql);) {
			if (batSizeData.hasNext()) {
				Row row = batSizeData.next();
				Object val = row.get("value");
				if (val != null) {
					size = Integer.parseInt(val.toString());
				}
			}
		}

		return size > 0;
	}
}
