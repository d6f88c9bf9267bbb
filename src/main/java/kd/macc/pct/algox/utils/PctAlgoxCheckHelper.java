/*
 * Builds query filters from a JSON parameter string and reads or extends check-result records of
 * the pct_calcreport entity. The filter builders parse the JSON each time and combine an org
 * condition with optional accounting, period and cost-center conditions. The other methods append
 * a new entry to a loaded result, or count entries whose result equals the not-passed value.
 */
package kd.macc.pct.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.pct.algox.CalcReportResultEnum;

import net.sf.json.JSONObject;

/**
 * 校验处理工具类
 */
public class PctAlgoxCheckHelper {

	private static final Log logger = LogFactory.getLog(PctAlgoxCheckHelper.class);
	
	public static QFilter getCommonFilter(String checkParam){
		JSONObject checkParamJs = JSONObject.fromObject(checkParam);
		
		QFilter filter = buildOrgFilter(checkParamJs);
		// The JSON keys costaccount and period must be present; getLong on a missing key fails the
		// call.
		filter.and(new QFilter("costaccount","=",checkParamJs.getLong("costaccount")));
		filter.and(new QFilter("period","=",checkParamJs.getLong("period")));
		addCostCenterFilter(filter, checkParamJs);

		return filter;
	}

	public static QFilter getOrgAndCostCenterFilter(String checkParam){
		JSONObject checkParamJs = JSONObject.fromObject(checkParam);
		
		QFilter filter = buildOrgFilter(checkParamJs);
		addCostCenterFilter(filter, checkParamJs);
		
		return filter;
	}

	private static QFilter buildOrgFilter(JSONObject checkParamJs){
		return new QFilter("org","=",checkParamJs.getLong("org"));
	}

	private static void addCostCenterFilter(QFilter filter, JSONObject checkParamJs){
		// The cost-center condition is added only when costcenters is a non-empty JSON array. A
		// missing or empty array leaves the filter unrestricted by cost center.
		if(checkParamJs.optJSONArray("costcenters") != null &&  checkParamJs.optJSONArray("costcenters").size() > 0) {
			filter.and(new QFilter("costcenter","in",checkParamJs.getJSONArray("costcenters")));
		}
	}
	
	public static DynamicObject getCheckResultNewEntry(String checkParam) {
		JSONObject checkParamJs = JSONObject.fromObject(checkParam);
		
		//校验结果
		DynamicObject checkResult = BusinessDataServiceHelper.loadSingle(checkParamJs.getLong("checkResultId"), "pct_calcreport");
		
		//校验结果动态列表
		DynamicObjectCollection entrys = checkResult.getDynamicObjectCollection("entryentity");
		
		//新增一条校验记录
		DynamicObject entry = entrys.addNew();
		
		//设置单据体基本信息
		entry.set("seq", entrys.size());
		entry.set("item", checkParamJs.getString("itemDesc"));
		
		return entry;
	}
	
	public static int getCheckFailCount(Long checkResultId) {
		return getCheckFailCount(checkResultId, "pct_calcreport");
	}
	
	public static int getCheckFailCount(Long checkResultId,String entityName) {
		//查询校验结果
		QFilter filter = new QFilter("id","=",checkResultId);
		filter.and(new QFilter("entryentity.result","=",CalcReportResultEnum.CALCREPORT_NOPASS.getValue()));
		// Each matching entry row is returned as one record, so the size counts not-passed
		// entries. A null result counts as zero.
		DynamicObjectCollection checkFailRs = QueryServiceHelper.query(entityName, "entryentity.id", new QFilter[] { filter});
		int checkFailCount = PctAlgoxEmptyOrZeroUtils.isEmpty(checkFailRs) ? 0 : checkFailRs.size();
		return checkFailCount;
	}
	
	public static Boolean getCheckResult(Long checkResultId,Long[] checkItemId) {
		//查询校验结果
		QFilter filter = new QFilter("id","=",checkResultId);
		filter.and(new QFilter("entryentity.result","=",CalcReportResultEnum.CALCREPORT_NOPASS.getValue()));
		filter.and(new QFilter("entryentity.id","in",checkItemId));
		DynamicObjectCollection chekcResult = QueryServiceHelper.query("pct_calcreport", "entryentity.id", new QFilter[] {filter});
		// Returns true when none of the given entry ids has a not-passed result.
		return chekcResult.size() == 0 ? true :false;
	}
}
