/*
 * Moves each cost account's current-period record in pct_costaccountperiod one bd_period forward
 * (close) or back (undo close). closeAccount and undoCloseAccount load all records through
 * batchLoadPeriodRecords. For each account they find the neighbouring period with getNextPeriod or
 * getPreviousPeriod, which take the period type from the record's calpolicy via getPeriodTypeId. A
 * missing record, period or neighbour throws KDBizException before the single batch save, so a
 * failing batch saves nothing. getOrInitCurrentPeriod and updateCurrentPeriod read or write one
 * account's record on their own.
 */
package kd.macc.pct.formplugin.closeaccount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 结账/反结账服务层。
 * 负责成本账簿当前期间状态查询、推进、重置操作。
 */
public class PctCloseAccountService {

	private static final Log logger = LogFactory.getLog(PctCloseAccountService.class);
	/** 成本账簿当前期间记录单据 */
	private static final String PERIOD_ENTITY = "pct_costaccountperiod";
	/** 期间单据 */
	private static final String BD_PERIOD_ENTITY = "bd_period";

	/**
	 * Only static methods are offered, so instances are blocked.
	 */
	private PctCloseAccountService() {
	}

	/**
	 * 执行结账：批量将各成本账簿的当前期间推进到下一期间。
	 * 使用 SaveServiceHelper.save 批量写入。
	 *
	 * @param costAccountIds 要结账的成本账簿 ID 列表
	 */
	public static void closeAccount(List<Long> costAccountIds) {
		// ① 批量加载所有期间记录
		Map<Long, DynamicObject> periodRecordMap = batchLoadPeriodRecords(costAccountIds);

		// ② 逐条推进（内存操作 + 逐条查下一期间）
		List<DynamicObject> toSave = new ArrayList<>(costAccountIds.size());
		// This loop only validates and modifies records in memory. Any throw here leaves the
		// database untouched for the whole batch.
		for (Long costAccountId : costAccountIds) {
			DynamicObject periodRecord = periodRecordMap.get(costAccountId);
			if (periodRecord == null) {
				// The message is followed by the account ID.
				throw new KDBizException(
						ResManager.loadKDString("期间不存在，无法结账。", "PctCloseAccountService_0", "macc-pct",
								new Object[0]) + costAccountId);
			}
			Long currentPeriodId = periodRecord.getLong("period.id");
			if (currentPeriodId == null || currentPeriodId == 0L) {
				throw new KDBizException(
						ResManager.loadKDString("期间不存在，无法结账。", "PctCloseAccountService_0", "macc-pct",
								new Object[0]) + costAccountId);
			}
			// Each account issues its own queries: one load, one period-type query, and one or two
			// bd_period queries.
			DynamicObject nextPeriod = getNextPeriod(currentPeriodId, costAccountId);
			if (nextPeriod == null) {
				// Unlike the checks above, this message is followed by the current period ID
				// rather than the account ID.
				throw new KDBizException(
						ResManager.loadKDString("下一期间不存在，无法结账。", "PctCloseAccountService_1", "macc-pct",
								new Object[0]) + currentPeriodId);
			}
			// Only the period reference changes; the record is saved in step ③.
			periodRecord.set("period", nextPeriod.getLong("id"));
			toSave.add(periodRecord);
		}

		// ③ 批量保存
		if (!toSave.isEmpty()) {
			// One save call writes every advanced record together.
			SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 执行反结账：批量将各成本账簿的当前期间回退到上一期间。
	 * 使用 SaveServiceHelper.save 批量写入。
	 *
	 * @param costAccountIds 要反结账的成本账簿 ID 列表
	 */
	public static void undoCloseAccount(List<Long> costAccountIds) {
		// ① 批量加载所有期间记录
		Map<Long, DynamicObject> periodRecordMap = batchLoadPeriodRecords(costAccountIds);

		// ② 逐条回退
		List<DynamicObject> toSave = new ArrayList<>(costAccountIds.size());
		// Mirrors closeAccount: every account is validated and rolled back in memory before
		// anything is saved.
		for (Long costAccountId : costAccountIds) {
			DynamicObject periodRecord = periodRecordMap.get(costAccountId);
			if (periodRecord == null) {
				throw new KDBizException(
						ResManager.loadKDString("期间不存在，无法反结账。", "PctCloseAccountService_2", "macc-pct",
								new Object[0]) + costAccountId);
			}
			Long currentPeriodId = periodRecord.getLong("period.id");
			if (currentPeriodId == null || currentPeriodId == 0L) {
				throw new KDBizException(
						ResManager.loadKDString("期间不存在，无法反结账。", "PctCloseAccountService_2", "macc-pct",
								new Object[0]) + costAccountId);
			}
			DynamicObject prevPeriod = getPreviousPeriod(currentPeriodId, costAccountId);
			if (prevPeriod == null) {
				// The message is followed by the current period ID.
				throw new KDBizException(
						ResManager.loadKDString("上一期间不存在，无法反结账。", "PctCloseAccountService_3", "macc-pct",
								new Object[0]) + currentPeriodId);
			}
			periodRecord.set("period", prevPeriod.getLong("id"));
			toSave.add(periodRecord);
		}

		// ③ 批量保存
		if (!toSave.isEmpty()) {
			SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 获取成本账簿的当前正在操作的期间 ID。
	 * 若 pct_costaccountperiod 中无记录则返回 null。
	 *
	 * @param costAccountId 成本账簿 ID
	 * @return 期间 ID（可能为 null）
	 */
	public static Long getOrInitCurrentPeriod(Long costAccountId) {
		// The method only reads and creates nothing. No record gives null, and several records
		// give the first one.
		QFilter costAccountFilter = new QFilter("costaccount", "=", costAccountId);
		DynamicObjectCollection records = QueryServiceHelper.query(
				PERIOD_ENTITY, "id,period", new QFilter[]{costAccountFilter}, null);
		if (!records.isEmpty()) {
			return records.get(0).getLong("period");
		}
		return null;
	}

	/**
	 * 根据当前期间 ID 计算下一期间记录。
	 * 逻辑：向 bd_period 查询 periodtype = 成本账簿核算政策的期间类型 且
	 *       (periodyear = 当前年 AND periodnumber = 当前期+1) 取第一条。
	 * 若无下一期则取下一年第一期。
	 *
	 * @param currentPeriodId 当前期间 ID
	 * @param costAccountId   成本账簿 ID（用于获取期间类型）
	 * @return 下一期间 DynamicObject，若不存在返回 null
	 */
	public static DynamicObject getNextPeriod(Long currentPeriodId, Long costAccountId) {
		// 获取当前期间信息
		DynamicObject currentPeriod = BusinessDataServiceHelper.loadSingle(
				currentPeriodId, BD_PERIOD_ENTITY);
		// A null here reaches closeAccount as null and is reported as the next period not
		// existing.
		if (currentPeriod == null) {
			return null;
		}
		int periodNumber = currentPeriod.getInt("periodnumber");
		int periodYear = currentPeriod.getInt("periodyear");

		// 获取期间类型：从当前期间记录的核算政策获取
		Long periodTypeId = getPeriodTypeId(costAccountId);
		// A missing period type is reported the same way as a missing next period.
		if (periodTypeId == null) {
			return null;
		}

		// 向后找下一期（同年）
		QFilter typeFilter = new QFilter("periodtype", "=", periodTypeId);
		QFilter yearFilter = new QFilter("periodyear", "=", periodYear);
		// Example: periodyear Y with periodnumber 12 first looks for Y number 13, then falls back
		// to Y+1 number 1.
		QFilter numberFilter = new QFilter("periodnumber", "=", periodNumber + 1);
		DynamicObjectCollection nextPeriods = QueryServiceHelper.query(
				BD_PERIOD_ENTITY, "id,periodnumber,periodyear",
				new QFilter[]{typeFilter, yearFilter, numberFilter}, null);
		// If several periods match, the first row returned is used.
		if (!nextPeriods.isEmpty()) {
			return nextPeriods.get(0);
		}

		// 若当前年无下一期，找下一年第一期
		QFilter nextYearFilter = new QFilter("periodyear", "=", periodYear + 1);
		QFilter firstPeriodFilter = new QFilter("periodnumber", "=", 1);
		DynamicObjectCollection nextYearPeriods = QueryServiceHelper.query(
				BD_PERIOD_ENTITY, "id,periodnumber,periodyear",
				new QFilter[]{typeFilter, nextYearFilter, firstPeriodFilter}, null);
		if (!nextYearPeriods.isEmpty()) {
			return nextYearPeriods.get(0);
		}

		return null;
	}

	/**
	 * 根据当前期间 ID 计算上一期间记录（用于反结账）。
	 *
	 * @param currentPeriodId 当前期间 ID
	 * @param costAccountId   成本账簿 ID（用于获取期间类型）
	 * @return 上一期间 DynamicObject，若不存在返回 null
	 */
	public static DynamicObject getPreviousPeriod(Long currentPeriodId, Long costAccountId) {
		DynamicObject currentPeriod = BusinessDataServiceHelper.loadSingle(
				currentPeriodId, BD_PERIOD_ENTITY);
		if (currentPeriod == null) {
			return null;
		}
		int periodNumber = currentPeriod.getInt("periodnumber");
		int periodYear = currentPeriod.getInt("periodyear");

		// 获取期间类型：从当前期间记录的核算政策获取
		Long periodTypeId = getPeriodTypeId(costAccountId);
		if (periodTypeId == null) {
			return null;
		}

		// Example: number 3 looks for number 2 in the same year. Number 1 looks for the previous
		// year's highest number. If number 2 is absent for number 3, the result is null, and the
		// previous year is not tried.
		if (periodNumber > 1) {
			// 找同年上一期
			QFilter typeFilter = new QFilter("periodtype", "=", periodTypeId);
			QFilter yearFilter = new QFilter("periodyear", "=", periodYear);
			QFilter numberFilter = new QFilter("periodnumber", "=", periodNumber - 1);
			DynamicObjectCollection prevPeriods = QueryServiceHelper.query(
					BD_PERIOD_ENTITY, "id,periodnumber,periodyear",
					new QFilter[]{typeFilter, yearFilter, numberFilter}, null);
			if (!prevPeriods.isEmpty()) {
				return prevPeriods.get(0);
			}
		} else {
			// 找上一年最后一期
			QFilter typeFilter = new QFilter("periodtype", "=", periodTypeId);
			QFilter prevYearFilter = new QFilter("periodyear", "=", periodYear - 1);
			// 按期号降序取第一条
			DynamicObjectCollection prevYearPeriods = QueryServiceHelper.query(
					BD_PERIOD_ENTITY, "id,periodnumber,periodyear",
					new QFilter[]{typeFilter, prevYearFilter}, "periodnumber desc");
			if (!prevYearPeriods.isEmpty()) {
				return prevYearPeriods.get(0);
			}
		}
		return null;
	}

	/**
	 * 更新成本账簿当前期间记录
	 *
	 * @param costAccountId 成本账簿 ID
	 * @param newPeriodId   新期间 ID
	 */
	public static void updateCurrentPeriod(Long costAccountId, Long newPeriodId) {
		// 先查询记录是否存在
		QFilter costAccountFilter = new QFilter("costaccount", "=", costAccountId);
		// Only the first matching record is updated. When no record exists, nothing is saved and
		// no error is raised.
		DynamicObjectCollection records = QueryServiceHelper.query(
				PERIOD_ENTITY, "id", new QFilter[]{costAccountFilter}, null);

		if (!records.isEmpty()) {
			Long recordId = records.get(0).getLong("id");
			// The record is fully loaded here because the query above returned only its ID.
			DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, PERIOD_ENTITY);
			if (record != null) {
				record.set("period", newPeriodId);
				SaveServiceHelper.save(new DynamicObject[]{record});
			}
		}
		// 如果记录不存在，不做处理
	}

	/**
	 * 批量加载成本账簿的期间记录。
	 * 两步查询模式：先轻量查id建立映射，再用 BusinessDataServiceHelper.load 批量加载完整数据。
	 *
	 * @param costAccountIds 成本账簿 ID 列表
	 * @return key=costaccount.id, value=期间记录 DynamicObject
	 */
	private static Map<Long, DynamicObject> batchLoadPeriodRecords(List<Long> costAccountIds) {
		// An empty map means the callers' loops run zero times and nothing is saved.
		if (costAccountIds == null || costAccountIds.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<Long, DynamicObject> result = new HashMap<>(costAccountIds.size());
		// 第一步：轻量查询，仅获取 id 和 costaccount
		QFilter filter = new QFilter("costaccount", "in", costAccountIds);
		// The first query returns only IDs, which the full load below then fetches with the period
		// and calpolicy fields.
		DynamicObjectCollection idRecords = QueryServiceHelper.query(
				PERIOD_ENTITY, "id,costaccount", new QFilter[]{filter}, null);
		if (idRecords == null || idRecords.isEmpty()) {
			return result;
		}
		// 第二步：用 BusinessDataServiceHelper.load 获取完整 DynamicObject
		Long[] ids = idRecords.stream()
				.map(r -> r.getLong("id"))
				.toArray(Long[]::new);
		DynamicObject[] fullRecords = BusinessDataServiceHelper.load(
				PERIOD_ENTITY, "id,costaccount,period,calpolicy",
				new QFilter[]{new QFilter("id", "in", ids)});
		for (DynamicObject record : fullRecords) {
			// Records are keyed by their account. If two records share an account, only one is
			// kept.
			result.put(record.getLong("costaccount.id"), record);
		}
		return result;
	}

	/**
	 * 获取成本账簿使用的期间类型 ID。
	 * 从 pct_costaccountperiod.calpolicy.periodtype 获取。
	 *
	 * @param costAccountId 成本账簿 ID
	 * @return 期间类型 ID，若不存在返回 null
	 */
	private static Long getPeriodTypeId(Long costAccountId) {
		// 从 pct_costaccountperiod 的 calpolicy 获取期间类型
		QFilter costAccountFilter = new QFilter("costaccount", "=", costAccountId);
		// The alias "periodtype" names the calpolicy's period type column read below.
		DynamicObjectCollection records = QueryServiceHelper.query(
				PERIOD_ENTITY,
				"calpolicy.periodtype periodtype",
				new QFilter[]{costAccountFilter}, null);

		if (records != null && !records.isEmpty()) {
			Long periodTypeId = records.get(0).getLong("periodtype");
			// A period type of 0 is treated as unset, the same as null.
			if (periodTypeId != null && periodTypeId != 0L) {
				return periodTypeId;
			}
			logger.warn("成本账簿当前期间记录的核算政策未设置期间类型，costAccountId={}", costAccountId);
			return null;
		}

		// The warn call logs the account ID through the {} placeholder.
		logger.warn("pct_costaccountperiod 中未找到成本账簿记录，costAccountId={}", costAccountId);
		return null;
	}
}
