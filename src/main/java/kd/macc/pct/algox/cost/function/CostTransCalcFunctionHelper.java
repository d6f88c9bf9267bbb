/*
 * Writes cost-transfer check messages as rows of T_PCT_COSTRPDTENTRY through the cal database
 * route, one row per message, each with a freshly generated entry id. The overloads without a
 * status pass the error status to their status-taking forms. Those forms write nothing when the
 * entry id or the messages are empty, store a null cost center as 0 and cut each message to 255
 * characters.
 */
package kd.macc.pct.algox.cost.function;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.util.StringUtils;
import kd.macc.pct.algox.utils.PctAlgoxEmptyOrZeroUtils;

/**
 * 成本结转作业帮助类:执行异常信息插入分录表
 */
public class CostTransCalcFunctionHelper {

	/**
	 * Placeholder order is parent id, new entry id, cost center, message, status, and every
	 * Object[] built below must keep that order.
	 */
	private static final String INSERT_CHECKDETAIL_ENTRY_SQL = "INSERT INTO T_PCT_COSTRPDTENTRY (FId, FEntryId, fentrycostcenterid, fcheckdetail, fstatus) VALUES (?,?,?,?,?)";

	/** 计算状态：异常 */
	public static final String CALC_CHECK_STATUS_ERROR = "2";

	/** 计算状态：警告 */
	public static final String CALC_CHECK_STATUS_WARN = "1";

	private CostTransCalcFunctionHelper() {
	}

	/**
	 * 记录计算结转错误信息
	 * 
	 * @param levelEntryId
	 *            成本计算分录级次ID
	 * @param costcenterId
	 *            成本中心ID
	 * @param errorInfo
	 *            异常信息
	 */
	public static void insertCalcErrorInfo(Long levelEntryId, Long costcenterId, String errorInfo) {

		insertCalcErrorInfo(levelEntryId, costcenterId, errorInfo, CALC_CHECK_STATUS_ERROR);
	}

	/**
	 * 记录计算结转错误信息
	 * 
	 * @param levelEntryId
	 *            成本计算分录级次ID
	 * @param costcenterId
	 *            成本中心ID
	 * @param errorInfo
	 *            异常信息
	 * @param status
	 *            计算状态
	 */
	public static void insertCalcErrorInfo(Long levelEntryId, Long costcenterId, String errorInfo, String status) {
		if (PctAlgoxEmptyOrZeroUtils.isEmpty(levelEntryId)) {
			return;
		}

		// An empty message writes nothing, not even a row that carries only a status.
		if (StringUtils.isEmpty(errorInfo)) {
			return;
		}

		// A null cost center is stored as 0 rather than being passed to the statement as null.
		if (costcenterId == null) {
			costcenterId = 0L;
		}

		// Keeps the first 255 characters, so a 300-character message is stored as characters 0 to
		// 254.
		if (errorInfo.length() > 255) {
			errorInfo = errorInfo.substring(0, 255);
		}

		List<Object[]> entries = new ArrayList<>(1);

		entries.add(new Object[] { levelEntryId, ID.genLongId(), costcenterId, errorInfo, status });

		DB.executeBatch(DBRoute.of("cal"), INSERT_CHECKDETAIL_ENTRY_SQL, entries);
	}

	/**
	 * 记录计算结转错误信息
	 * 
	 * @param levelEntryId
	 *            成本计算分录级次ID
	 * @param costcenterId
	 *            成本中心ID
	 * @param errorInfos
	 *            异常信息
	 */
	public static void insertCalcErrorInfo(Long levelEntryId, Long costcenterId, List<String> errorInfos) {

		insertCalcErrorInfo(levelEntryId, costcenterId, errorInfos, CALC_CHECK_STATUS_ERROR);
	}

	/**
	 * 记录计算结转错误信息
	 * 
	 * @param levelEntryId
	 *            成本计算分录级次ID
	 * @param costcenterId
	 *            成本中心ID
	 * @param errorInfos
	 *            异常信息
	 * @param status
	 *            计算状态
	 */
	public static void insertCalcErrorInfo(Long levelEntryId, Long costcenterId, List<String> errorInfos, String status) {
		if (PctAlgoxEmptyOrZeroUtils.isEmpty(levelEntryId)) {
			return;
		}

		if (errorInfos == null || errorInfos.isEmpty()) {
			return;
		}

		if (costcenterId == null) {
			costcenterId = 0L;
		}
		List<Object[]> entries = new ArrayList<>(errorInfos.size());

		for (String errorInfo : errorInfos) {
			// Empty messages are dropped one by one, so the list ["", "stock short"] yields a
			// single row.
			if (StringUtils.isEmpty(errorInfo)) {
				continue;
			}
			entries.add(
					new Object[] { levelEntryId, ID.genLongId(), costcenterId,
							errorInfo.length() > 255 ? errorInfo.substring(0, 255)
									: errorInfo,
							status });
		}
		// If every message was empty, the list stays empty and no batch is sent.
		if(!entries.isEmpty()) {
			DB.executeBatch(DBRoute.of("cal"), INSERT_CHECKDETAIL_ENTRY_SQL, entries);
		}
	}
}
