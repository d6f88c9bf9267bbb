/*
 * Creates and maintains report records that track a background calculation: the pct_calcreport and
 * pct_costreport headers, plus a sca_reductreport record built from a task config and JSON
 * parameters. The init methods save a new header with progress 0 and usetime 0 and return its id.
 * Callers pass that id on to the other methods. The updateCalcRreport and
 * updateCostTransCalcReport methods rebuild every entry from a task record. The updateCheckResult
 * and updateCalcReport methods each append one entry and save at once. getSucByCalcReportId counts
 * the distinct cost objects and cost centers in the pct_calcresult rows linked to a report.
 */
package kd.macc.pct.algox.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.pct.algox.CalcReportResultEnum;

import net.sf.json.JSONObject;

public class CalcReportHelper {
	
	/**
     * 初始化计算报告单
     * @param taskId
     * @param model
     * @param taskType
     * @return
     */
	public static Long initCalcReport(Long taskId,IDataModel model,String taskType){
		// With no model, nothing is created or saved and null is returned, so callers must handle
		// a null report id.
		if(model==null){
			return null;
		}
		DynamicObject newCalcReport=BusinessDataServiceHelper.newDynamicObject("pct_calcreport");
		// The id is set before saving so it can be returned without reloading the saved record.
		Long id=ID.genLongId();
		newCalcReport.set("id",id);
		newCalcReport.set("billtype",taskType);
		newCalcReport.set("org", (DynamicObject)model.getValue("org"));
		newCalcReport.set("costaccount",(DynamicObject)model.getValue("costaccount"));
		newCalcReport.set("period",(DynamicObject)model.getValue("period"));
		newCalcReport.set("executor", RequestContext.get().getCurrUserId());
		newCalcReport.set("calcdate", TimeServiceHelper.now());
		// Requests one number from the pct_calcreport code rule against a blank object; if the
		// array comes back empty, billno is left unset.
		String[] numberArr = CodeRuleServiceHelper.getBatchNumber("pct_calcreport",BusinessDataServiceHelper.newDynamicObject("pct_calcreport"),"",1);
		if(numberArr.length>0) {
			newCalcReport.set("billno",numberArr[0]);
		}
		// Starting state: status "C", progress 0, usetime 0 and type "2"; the update methods later
		// overwrite usetime, progress and type from the task record.
		newCalcReport.set("billstatus", "C");
		newCalcReport.set("progress",0);
		newCalcReport.set("usetime", 0L);
		newCalcReport.set("type","2");
		SaveServiceHelper.save(new DynamicObject[] {newCalcReport});
		return id;
	}
	
	/**
	 * Same steps as initCalcReport, but the record goes into pct_costreport and is numbered by
	 * that entity's code rule; updateCostTransCalcReport updates it.
	 */
	public static Long initCostTransCalcReport(Long taskId,IDataModel model,String taskType){
		if(model==null){
			return null;
		}
		DynamicObject newCalcReport=BusinessDataServiceHelper.newDynamicObject("pct_costreport");
		Long id=ID.genLongId();
		newCalcReport.set("id",id);
		newCalcReport.set("billtype",taskType);
		newCalcReport.set("org", (DynamicObject)model.getValue("org"));
		newCalcReport.set("costaccount",(DynamicObject)model.getValue("costaccount"));
		newCalcReport.set("period",(DynamicObject)model.getValue("period"));
		newCalcReport.set("executor", RequestContext.get().getCurrUserId());
		newCalcReport.set("calcdate", TimeServiceHelper.now());
		String[] numberArr = CodeRuleServiceHelper.getBatchNumber("pct_costreport",BusinessDataServiceHelper.newDynamicObject("pct_costreport"),"",1);
		if(numberArr.length>0) {
			newCalcReport.set("billno",numberArr[0]);
		}
		newCalcReport.set("billstatus", "C");
		newCalcReport.set("progress",0);
		newCalcReport.set("usetime", 0L);
		newCalcReport.set("type","2");
		SaveServiceHelper.save(new DynamicObject[] {newCalcReport});
		return id;
	}
	
	/**
	 * 初始化计算报告单
	 * @param taskId --任务配置id
	 * @param paramObj --参数
	 * @return
	 */
	public static Long initCostReductReport(Long taskId,JSONObject paramObj){
		// The task config must exist, because its name is read directly; unlike the other init
		// methods, the id comes from DBServiceHelper.genGlobalLongId and the executor from
		// getUserId.
		DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskId,"sca_taskconfig");
		DynamicObject calcReport=BusinessDataServiceHelper.newDynamicObject("sca_reductreport");
		Long id=DBServiceHelper.genGlobalLongId();
		calcReport.set("id",id);
		calcReport.set("taskname",taskConfig.getString("name"));
		calcReport.set("starttime", TimeServiceHelper.now());
		calcReport.set("usetime",0);
		calcReport.set("type","2");
		calcReport.set("progress",0);
		calcReport.set("billtype","2");
		calcReport.set("executor", RequestContext.get().getUserId());
		// The keys currency, calOrgId, costAccountId and periodId are read as Long values from the
		// JSON parameters.
		calcReport.set("currency",paramObj.getLong("currency"));
		calcReport.set("org",paramObj.getLong("calOrgId"));
		calcReport.set("costaccount", paramObj.getLong("costAccountId"));
		// prdorg falls back to 0 when the parameters carry no manuOrgId key.
		if(paramObj.containsKey("manuOrgId"))
			calcReport.set("prdorg",paramObj.getLong("manuOrgId"));
		else
			calcReport.set("prdorg", 0);
		calcReport.set("period",paramObj.getLong("periodId"));
		SaveServiceHelper.save(new DynamicObject[] {calcReport});
		return id;
	}
	
	/**
	 * 更新报告单
	 * @param calcReportId
	 * @param taskRecord
	 */
	public static void updateCalcRreport(Long calcReportId,DynamicObject taskRecord){
		// The report id must refer to an existing pct_calcreport record, because the loaded object
		// is used without a check.
		DynamicObject calcReport=BusinessDataServiceHelper.loadSingle(calcReportId,"pct_calcreport");
		// Copies the task record's time, progress and status into the report's usetime, progress
		// and type.
		calcReport.set("usetime",taskRecord.get("time"));
		calcReport.set("progress",taskRecord.get("progress"));
		calcReport.set("type",taskRecord.get("status"));
		//明细
		DynamicObjectCollection calcReportEntry = calcReport.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection taskRecordEntry = taskRecord.getDynamicObjectCollection("entryentity");
		// 清空报告单的历史数据
		calcReportEntry.clear();
		// The cleared entries are rebuilt in task record order, so the report mirrors the record
		// exactly; for example, three record entries become rows with seq 1, 2 and 3.
		int seq = 1;
		for(DynamicObject recordEntry : taskRecordEntry){
			DynamicObject report = calcReportEntry.addNew();
			// Each report entry reuses the id of its task record entry.
			report.set("id",recordEntry.getLong("id"));
			report.set("item",recordEntry.getString("subname"));
			report.set("result",recordEntry.getString("substatus"));
			report.set("cnsmtime",recordEntry.getString("subtime"));
			report.set("checkdesc",recordEntry.getString("detail"));
			report.set("subnextentity",recordEntry.getString("subnextentity"));
			//截取前2000个字符
			report.set("subparam",recordEntry.getString("subparam_tag")==null?" ":StringUtils.substring(recordEntry.getString("subparam_tag"),0,2000));
			report.set("seq",seq);
			// bigtext and bigtext_tag get the full subparam and subparam_tag values, while
			// subparam above holds at most the first 2000 characters of subparam_tag, or a single
			// space when it is null.
			report.set("bigtext",recordEntry.getString("subparam"));
			report.set("bigtext_tag",recordEntry.getString("subparam_tag"));
			seq++;
		}
		SaveServiceHelper.save(new DynamicObject[] {calcReport});
	}
	
	public static void updateCostTransCalcReport(Long calcReportId,DynamicObject taskRecord){
		// Unlike updateCalcRreport, a missing pct_costreport record makes this method return
		// without changes.
		DynamicObject calcReport=BusinessDataServiceHelper.loadSingle(calcReportId,"pct_costreport");
		if(calcReport==null)
			return;
		calcReport.set("usetime",taskRecord.get("time"));
		calcReport.set("progress",taskRecord.get("progress"));
		calcReport.set("type",taskRecord.get("status"));
		//明细
		DynamicObjectCollection calcReportEntry = calcReport.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection taskRecordEntry = taskRecord.getDynamicObjectCollection("entryentity");
		// 清空报告单的历史数据
		calcReportEntry.clear();
		int seq = 1;
		for(DynamicObject recordEntry : taskRecordEntry){
			DynamicObject report = calcReportEntry.addNew();
			report.set("id",recordEntry.getLong("id"));
			report.set("item",recordEntry.getString("subname"));
			report.set("result",recordEntry.getString("substatus"));
			report.set("cnsmtime",recordEntry.getString("subtime"));
			report.set("checkdesc",recordEntry.getString("detail"));
			report.set("subnextentity",recordEntry.getString("subnextentity"));
			//截取前1500个字符
			report.set("subparam",recordEntry.getString("subparam_tag")==null?" ":StringUtils.substring(recordEntry.getString("subparam_tag"),0,1500));
			report.set("seq",seq);
			// Same layout as updateCalcRreport, except that subparam keeps only the first 1500
			// characters of subparam_tag.
			report.set("bigtext",recordEntry.getString("subparam"));
			report.set("bigtext_tag",recordEntry.getString("subparam_tag"));
			seq++;
		}
		SaveServiceHelper.save(new DynamicObject[] {calcReport});
	}
	
	/**
	 * 更新计算报告单的内容
	 * @param calcReportId --报告单id
	 * @param seq --报告单分录序号
	 * @param item --检查项名称
	 * @param startTime --开始时间
	 * @param checkResultId --检查结果id
	 */
	public static void updateCheckResult(Long calcReportId,int seq,String item,Date startTime,Long checkResultId){
		// Appends one entry at the given seq, whose cnsmtime is measured from startTime to now;
		// the pass or fail result depends on how many failures are stored under checkResultId.
		DynamicObject calcReport=loadCalcReport(calcReportId);
		DynamicObject entry=createReportEntry(calcReport,seq,item,startTime);
		// 未通过数量
		int failCount=PctAlgoxCheckHelper.getCheckFailCount(checkResultId);
		// 检查未通过时。跳转详情页面的参数
		JSONObject pagePara=new JSONObject();
		// Zero failures marks the entry as passed. Otherwise it is marked not passed, gets a
		// localized label in checkdesc, and gets a param JSON for opening the detail page; for
		// example, checkResultId 42 gives {"checkResultId":"42"}.
		if(failCount==0) {
			entry.set("result",CalcReportResultEnum.CALCREPORT_PASS.getValue());
		}
		else{
			entry.set("result",CalcReportResultEnum.CALCREPORT_NOPASS.getValue());
			entry.set("checkdesc",ResManager.loadKDString("详情","CalcReportHelper_0","macc-aca-algox",new Object[0]));
			pagePara.accumulate("checkResultId", String.valueOf(checkResultId));
			entry.set("param",pagePara.toString());
		}
		saveCalcReport(calcReport);
	}
	
	public static void updateCalcReport(Long calcReportId,int seq,String item,Date startTime,CalcReportResultEnum result,Exception e) {
		DynamicObject calcReport=loadCalcReport(calcReportId);
		DynamicObjectCollection entrys=calcReport.getDynamicObjectCollection("entryentity");
		// A seq of 0 means "use the current entry count", which is read before the new row is
		// added; with 3 existing entries the new row gets seq 3.
		DynamicObject entry=createReportEntry(calcReport,seq==0?entrys.size():seq,item,startTime);
		entry.set("result",result.getValue());
		// Exception text is stored only when e carries a stack trace; the result value is always
		// written.
		setExceptionInfo(entry,e);
		saveCalcReport(calcReport);
	}
	
	private static DynamicObject loadCalcReport(Long calcReportId) {
		return BusinessDataServiceHelper.loadSingle(calcReportId,"pct_calcreport");
	}
	
	/**
	 * 创建明细
	 * @param calcReport
	 * @param seq
	 * @return
	 */
	private static DynamicObject createReportEntry(DynamicObject calcReport,int seq,String item,Date startTime) {
		DynamicObjectCollection entrys=calcReport.getDynamicObjectCollection("entryentity");
		DynamicObject entry=entrys.addNew();
		entry.set("id", ID.genLongId());
		entry.set("seq",seq);
		entry.set("item",item);
		// cnsmtime holds what PctAlgoxTimeUtils.getMilliSecond computes from startTime to the
		// current server time.
		entry.set("cnsmtime", PctAlgoxTimeUtils.getMilliSecond(startTime, TimeServiceHelper.now()));
		return entry;	
	}
	
	private static void setExceptionInfo(DynamicObject entry,Exception e) {
		// A null exception, or one with no stack frames, leaves checkdesc unchanged.
		if(e==null||e.getStackTrace()==null||e.getStackTrace().length==0) {
			return ;
		}
		//记录异常类和异常信息
		StringBuilder erroStr = new StringBuilder();
		// The first line is the cause, which StringBuilder writes as "null" when there is none;
		// each stack frame follows on its own line.
		erroStr.append(e.getCause()).append('\n');
		for (final StackTraceElement traceElement : e.getStackTrace()) 
		{
			erroStr.append(traceElement).append('\n');
		}
		// Only the first 255 characters are kept; for example, a 900-character trace stores
		// characters 0 to 254.
		entry.set("checkdesc",erroStr.length()>255?erroStr.substring(0, 255):erroStr.toString());
	}
	
	private static void saveCalcReport(DynamicObject calcReport) {
		SaveServiceHelper.save(new DynamicObject[] {calcReport});
	}
	/**
	 * 获取计算结果涉及的成本中心，成本对象数量
	 * @param calcReportId
	 * @return
	 */
	public static Map<String,Integer> getSucByCalcReportId(Long calcReportId) { 
		String algoKey ="kd.macc.aca.algox.utils.getSucByCalcReportId";
		
		// Selects only the rows of pct_calcresult whose calcreport field equals the given report
		// id.
		QFilter qfCalcReport = new QFilter("calcreport","=",calcReportId);
		String selectFields = "costobject,costcenter";
		DataSet calcResult = QueryServiceHelper.queryDataSet(algoKey, "pct_calcresult", selectFields, 
				new QFilter[] {qfCalcReport}, null);
		
		Map<String,Integer> result = new HashMap<>();
		Set<Long> costObjectIds = new HashSet<>();
		Set<Long> costCenterIds = new HashSet<>();
		Row row;
		// Sets drop repeated ids, so rows (A,X), (A,Y) and (B,X) give 2 cost objects and 2 cost
		// centers.
		for(Iterator<Row> it = calcResult.iterator();it.hasNext();) {
			row = it.next();
			costObjectIds.add(row.getLong("costobject"));
			costCenterIds.add(row.getLong("costcenter"));
		}
		// The map always has exactly the keys "costobject" and "costcenter"; with no matching rows
		// both counts are 0.
		result.put("costobject", costObjectIds.size());
		result.put("costcenter", costCenterIds.size());
		return result;
	}
	
}
