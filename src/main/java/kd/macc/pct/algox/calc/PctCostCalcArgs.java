/*
 * Holds the input of one cost calculation and turns part of it to and from a JSON string.
 * toJSONString writes only a fixed set of fields, and fromJSONString reads them back plus
 * calccheck, so every other field keeps its default after a round trip. fromJSONString also keeps
 * the raw input in srcCalcJsonStr. The debug setters set a value only once, and the five result ID
 * sets are handed out live so that callers fill them in place.
 */
package kd.macc.pct.algox.calc;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 *  计算入参
 *
 */
public class PctCostCalcArgs implements Serializable {
	/**
	 * Static, so it is not part of the serialized state.
	 */
	private static final Log logger = LogFactory.getLog(PctCostCalcArgs.class);
	/**
	 * Must stay unchanged for instances serialized earlier to deserialize into this class.
	 */
	private static final long serialVersionUID = 6068067846420510043L;

	private Long orgId;// 成本组织
	private Long costAccountId;// 成本账簿
	private Long prePeriodId;// 上一期间
	private Long periodId;// '会计期间'  
	private Long nextPeriodId;// 下一期间 
	private Date startDate;// '会计期间开始时间'
	private Date endDate;// '会计期间结束时间'
	private Long currencyId;// '核算本位币'
	// 金额精度
	private int amtScale;
	// 单价精度
	private int priceScale;
	private Long taskId;// 任务管理id
	// 所属校验方案
	private Long checkConfigId;
	private Long checkResultId;// 所属校验结果；
	private Long calcReportId;// 所属计算报告
	private Long taskRecordId;
	// 计算方式
	private int checkWay;
	// 是否计算
	private boolean calc;
	// 成本费用类型id
	private Long costTypeId;

	// 计算时，能取到的最大材料层次
	private int maxMatLevel;
	// 调试输出的关键字，只在为空时才可设置
	private String debugKeyword;

	/**
	 * Boolean.TRUE is unboxed, so calccheck starts as true and stays true unless setCalccheck or a
	 * "calccheck" JSON key changes it.
	 */
	private boolean calccheck = Boolean.TRUE;

	private String debugColName;
	private String debugColVal;

	// 层级展开，默认0
	private Long levelEntryId = 0L;

	/**
	 * Never read: getGetLogUniqueKey computes its value from calcReportId instead.
	 */
	private String getLogUniqueKey;

	/**
	 * Starts at 0 rather than null, so callers can unbox it without a null check.
	 */
	private Long defaultSubElementId = 0L;

	// 计算结果归集的成本中心
	private Set<Long> resultCostCenterIds = Sets.newHashSetWithExpectedSize(16);
	// 计算结果涉及到的成本对象
	private Set<Long> resultCostObjectIds = Sets.newHashSetWithExpectedSize(16);
	// 入参中的项目
	private Set<Long> paramProjectIds = Sets.newHashSetWithExpectedSize(16);
	// 计算结果涉及到的项目
	private Set<Long> resultProjectIds = Sets.newHashSetWithExpectedSize(16);
	// 计算结果涉及到的工作分解结构
	private Set<Long> resultWbsIds = Sets.newHashSetWithExpectedSize(16);

	/**
	 * Filled only by fromJSONString, with the exact string it parsed.
	 */
	private String srcCalcJsonStr = null;

	@SdkDeprecated
	public Long getOrgId() {
		return orgId;
	}

	@SdkDeprecated
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	@SdkDeprecated
	public Long getCostAccountId() {
		return costAccountId;
	}

	@SdkDeprecated
	public void setCostAccountId(Long costAccountId) {
		this.costAccountId = costAccountId;
	}

	@SdkDeprecated
	public Long getPeriodId() {
		return periodId;
	}

	@SdkDeprecated
	public void setPeriodId(Long periodId) {
		this.periodId = periodId;
	}

	public Long getNextPeriodId() {
		return nextPeriodId;
	}

	public void setNextPeriodId(Long nextPeriodId) {
		this.nextPeriodId = nextPeriodId;
	}

	@SdkDeprecated
	public Date getStartDate() {
		return startDate;
	}

	@SdkDeprecated
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	@SdkDeprecated
	public Date getEndDate() {
		return endDate;
	}

	@SdkDeprecated
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	@SdkDeprecated
	public Long getCurrencyId() {
		return currencyId;
	}

	@SdkDeprecated
	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	public int getAmtScale() {
		return amtScale;
	}

	public void setAmtScale(int amtScale) {
		this.amtScale = amtScale;
	}

	public int getPriceScale() {
		return priceScale;
	}

	public void setPriceScale(int priceScale) {
		this.priceScale = priceScale;
	}

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	@SdkDeprecated
	public Long getCheckConfigId() {
		return checkConfigId;
	}

	@SdkDeprecated
	public void setCheckConfigId(Long checkConfigId) {
		this.checkConfigId = checkConfigId;
	}

	@SdkDeprecated
	public Long getCheckResultId() {
		return checkResultId;
	}

	@SdkDeprecated
	public void setCheckResultId(Long checkResultId) {
		this.checkResultId = checkResultId;
	}

	@SdkDeprecated
	public Long getCalcReportId() {
		return calcReportId;
	}

	@SdkDeprecated
	public void setCalcReportId(Long calcReportId) {
		this.calcReportId = calcReportId;
	}

	@SdkDeprecated
	public Long getTaskRecordId() {
		return taskRecordId;
	}

	@SdkDeprecated
	public void setTaskRecordId(Long taskRecordId) {
		this.taskRecordId = taskRecordId;
	}

	@SdkDeprecated
	public int getCheckWay() {
		return checkWay;
	}

	@SdkDeprecated
	public void setCheckWay(int checkWay) {
		this.checkWay = checkWay;
	}

	@SdkDeprecated
	public boolean getCalc() {
		return calc;
	}

	@SdkDeprecated
	public void setCalc(boolean calc) {
		this.calc = calc;
	}

	public Long getPrePeriodId() {
		return prePeriodId;
	}

	public void setPrePeriodId(Long prePeriodId) {
		this.prePeriodId = prePeriodId;
	}

	/**
	 * Returns null for a null argument. A null Long field is left out of the JSON, while checkway
	 * and calc are always written. Each key is added once to a new object, so accumulate acts like
	 * put.
	 */
	public static String toJSONString(PctCostCalcArgs args) {
		if (args == null) {
			return null;
		}
		JSONObject params = new JSONObject();

		if (args.getOrgId() != null) {
			params.accumulate("org", args.getOrgId());
		}
		if (args.getCostAccountId() != null) {
			params.accumulate("costaccount", args.getCostAccountId());
		}
		if (args.getPeriodId() != null) {
			params.accumulate("period", args.getPeriodId());
		}
		// A local instance per call keeps the SimpleDateFormat, which is not thread-safe, from
		// being shared. The pattern must match the one in fromJSONString, and both use the JVM
		// default time zone.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (args.getStartDate() != null) {
			params.accumulate("startDate", simpleDateFormat.format(args.getStartDate()));
		}
		if (args.getEndDate() != null) {
			params.accumulate("endDate", simpleDateFormat.format(args.getEndDate()));
		}
		if (args.getCurrencyId() != null) {
			params.accumulate("currencyId", args.getCurrencyId());
		}
		// Written as a string, for example 2 becomes "2". fromJSONString reads every value with
		// getString, so either form parses back.
		params.accumulate("checkway", String.valueOf(args.getCheckWay()));
		if (args.getCheckConfigId() != null) {
			params.accumulate("checkConfigId", args.getCheckConfigId());
		}
		if (args.getCheckResultId() != null) {
			params.accumulate("checkResultId", args.getCheckResultId());
		}
		params.accumulate("calc", args.getCalc());

		if (args.getTaskRecordId() != null) {
			// Written as a string, unlike the other IDs. Long.parseLong on read accepts both
			// forms.
			params.accumulate("taskRecordId", args.getTaskRecordId().toString());
		}
		if (args.getCalcReportId() != null) {
			params.accumulate("calcReportId", args.getCalcReportId());
		}
		return params.toString();
	}

	/**
	 * Returns null for a null, empty or whitespace-only string. Keys that are missing or JSON null
	 * leave the field at its default. A non-numeric ID or checkway makes the parse call throw
	 * NumberFormatException, which is not caught here.
	 */
	public static PctCostCalcArgs fromJSONString(String costParamString) {
		if (StringUtils.isBlank(costParamString)) {
			return null;
		}
		JSONObject checkParamJs = JSONObject.fromObject(costParamString);
		PctCostCalcArgs args = new PctCostCalcArgs();

		args.setSrcCalcJsonStr(costParamString);

		if (isNotNullValue(checkParamJs, "org")) {
			args.setOrgId(Long.parseLong(checkParamJs.getString("org")));
		}

		if (isNotNullValue(checkParamJs, "costaccount")) {
			Long costaccountId = Long.parseLong(checkParamJs.getString("costaccount"));
			args.setCostAccountId(costaccountId);
		}

		if (isNotNullValue(checkParamJs, "period")) {
			args.setPeriodId(Long.parseLong(checkParamJs.getString("period")));
		}
		// Both dates share one try block. If startDate fails to parse, the error is only logged
		// and endDate is not read, so both dates stay null.
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			if (isNotNullValue(checkParamJs, "startDate")) {
				args.setStartDate(simpleDateFormat.parse(checkParamJs.getString("startDate")));
			}
			if (isNotNullValue(checkParamJs, "endDate")) {
				args.setEndDate(simpleDateFormat.parse(checkParamJs.getString("endDate")));
			}
		} catch (ParseException e) {
			logger.error("日期解析失败", e);
		}
		if (isNotNullValue(checkParamJs, "currencyId")) {
			args.setCurrencyId(Long.parseLong(checkParamJs.getString("currencyId")));
		}
		if (isNotNullValue(checkParamJs, "checkway")) {
			args.setCheckWay(Integer.parseInt(checkParamJs.getString("checkway")));
		}
		if (isNotNullValue(checkParamJs, "checkConfigId")) {
			args.setCheckConfigId(Long.parseLong(checkParamJs.getString("checkConfigId")));
		}
		if (isNotNullValue(checkParamJs, "checkResultId")) {
			args.setCheckResultId(Long.parseLong(checkParamJs.getString("checkResultId")));
		}
		if (isNotNullValue(checkParamJs, "calc")) {
			// Boolean.parseBoolean yields true only for "true" in any letter case. "1" or "yes"
			// give false.
			args.setCalc(Boolean.parseBoolean(checkParamJs.getString("calc")));
		}
		if (isNotNullValue(checkParamJs, "taskRecordId")) {
			args.setTaskRecordId(Long.parseLong(checkParamJs.getString("taskRecordId")));
		}

		if (isNotNullValue(checkParamJs, "calcReportId")) {
			args.setCalcReportId(Long.parseLong(checkParamJs.getString("calcReportId")));
		}

		// Not written by toJSONString, so it only comes from JSON built elsewhere. Without this
		// key the field keeps its default of true.
		if (isNotNullValue(checkParamJs, "calccheck")) {
			args.setCalccheck(Boolean.parseBoolean(checkParamJs.getString("calccheck")));
		}

		return args;
	}

	/**
	 * A key counts as present only if it exists and its value is neither json-lib's JSONNull
	 * marker nor Java null.
	 */
	private static boolean isNotNullValue(JSONObject checkParamJs, String key) {
		if (!checkParamJs.containsKey(key)) {
			return false;
		}
		Object value = checkParamJs.get(key);
		if (value instanceof JSONNull) {
			return false;
		}

		if (value != null) {
			return true;
		}
		return false;
	}

	public Long getCostTypeId() {
		return costTypeId;
	}

	public void setCostTypeId(Long costTypeId) {
		this.costTypeId = costTypeId;
	}

	/**
	 * Ignores the getLogUniqueKey field. It returns the calc report ID as text, or a single space
	 * when that ID is null, so the result is never null or empty.
	 */
	public String getGetLogUniqueKey() {
		if (getCalcReportId() != null) {
			return getCalcReportId().toString();
		}
		return " ";
	}

	public int getMaxMatLevel() {
		return maxMatLevel;
	}

	public void setMaxMatLevel(int maxMatLevel) {
		this.maxMatLevel = maxMatLevel;
	}

	public String getDebugKeyword() {
		return debugKeyword;
	}

	/**
	 * Set-once: the new value is stored only while the current one is null or empty. For example,
	 * setDebugKeyword("a") and then setDebugKeyword("b") leaves "a". Passing null or "" first
	 * leaves the field open for a later value.
	 */
	public void setDebugKeyword(String debugKeyword) {
		if (StringUtils.isEmpty(this.debugKeyword)) {
			this.debugKeyword = debugKeyword;
		}
	}

	/**
	 * Returns the live set rather than a copy, so callers add result IDs to it directly. The other
	 * set getters below work the same way.
	 */
	public Set<Long> getResultCostCenterIds() {
		return resultCostCenterIds;
	}

	public void setResultCostCenterIds(Set<Long> resultCostCenterIds) {
		this.resultCostCenterIds = resultCostCenterIds;
	}

	public Set<Long> getResultCostObjectIds() {
		return resultCostObjectIds;
	}

	public void setResultCostObjectIds(Set<Long> resultCostObjectIds) {
		this.resultCostObjectIds = resultCostObjectIds;
	}

	public Set<Long> getParamProjectIds() {
		return paramProjectIds;
	}

	public void setParamProjectIds(Set<Long> paramProjectIds) {
		this.paramProjectIds = paramProjectIds;
	}

	public Set<Long> getResultProjectIds() {
		return resultProjectIds;
	}

	public void setResultProjectIds(Set<Long> resultProjectIds) {
		this.resultProjectIds = resultProjectIds;
	}

	public Set<Long> getResultWbsIds() {
		return resultWbsIds;
	}

	public void setResultWbsIds(Set<Long> resultWbsIds) {
		this.resultWbsIds = resultWbsIds;
	}

	public String getDebugColName() {
		return debugColName;
	}

	public String getDebugColVal() {
		return debugColVal;
	}

	/**
	 * Set-once, with the same rule as setDebugKeyword. The column name and value are guarded
	 * separately, so each keeps the first non-empty value it receives.
	 */
	public void setDebugColName(String debugColName) {
		if (StringUtils.isEmpty(this.debugColName)) {
			this.debugColName = debugColName;
		}
	}

	public void setDebugColVal(String debugColVal) {
		if (StringUtils.isEmpty(this.debugColVal)) {
			this.debugColVal = debugColVal;
		}
	}

	public Long getLevelEntryId() {
		return levelEntryId;
	}

	public void setLevelEntryId(Long levelEntryId) {
		this.levelEntryId = levelEntryId;
	}

	public Long getDefaultSubElementId() {
		return defaultSubElementId;
	}

	public void setDefaultSubElementId(Long defaultSubElementId) {
		this.defaultSubElementId = defaultSubElementId;
	}

	public String getSrcCalcJsonStr() {
		return srcCalcJsonStr;
	}

	@SdkDeprecated
	public void setSrcCalcJsonStr(String srcCalcJsonStr) {
		this.srcCalcJsonStr = srcCalcJsonStr;
	}

	public boolean isCalccheck() {
		return calccheck;
	}

	public void setCalccheck(boolean calccheck) {
		this.calccheck = calccheck;
	}

}
