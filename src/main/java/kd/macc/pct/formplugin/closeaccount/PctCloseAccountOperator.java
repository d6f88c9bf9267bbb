/*
 * Closes or reopens the current period for a batch of cost accounts. It takes one distributed lock
 * per account, runs the enabled checks, writes close logs and hands the period change to
 * PctCloseAccountService. Locks live in the instance field heldLocks, so a close is a two-call
 * sequence on the same instance. executeCheckWithLock keeps the locks when the check succeeds, and
 * the caller must then call executeCloseAndRelease, or releaseHeldLocks, to free them. An undo
 * close takes and frees its own locks within one call. Check outcomes return as a CheckSummary,
 * and a lock conflict raises LockAcquireException.
 */
package kd.macc.pct.formplugin.closeaccount;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.check.CalcCheckContext;

/**
 * 结账 / 反结账运营类。
 * 负责协调：锁管理、检查执行、日志记录、结账/反结账状态更新
 */
public class PctCloseAccountOperator {

	private static final Log logger = LogFactory.getLog(PctCloseAccountOperator.class);
	/**
	 * Each lock ID is this prefix plus the account ID, so account 1001 locks
	 * "pct_closeaccount_1001".
	 */
	private static final String LOCK_PREFIX = "pct_closeaccount_";

	/**
	 * Locks taken by acquireLocks stay here across method calls until releaseHeldLocks closes and
	 * clears them.
	 */
	private final List<DLock> heldLocks = new ArrayList<>();

	/**
	 * 对各成本账簿获取分布式互斥锁。
	 * 锁 ID 格式：pct_closeaccount_{costAccountId}
	 * 任意一行获锁失败则释放已持有的所有锁，抛 LockAcquireException
	 */
	private void acquireLocks(List<Long> costAccountIds) {
		// 先释放之前可能遗留的锁（防御性编程）
		releaseHeldLocks();
		// Locks are taken in list order, and the first failure releases every lock already taken.
		// This leaves either all of the accounts locked or none. An empty list takes no lock.
		for (Long costAccountId : costAccountIds) {
			String lockId = LOCK_PREFIX + costAccountId;
			DLock lock = DLock.create(lockId,
					ResManager.loadKDString("项目成本结账互斥锁", "PctCloseAccountOperator_0", "macc-pct", new Object[0]));
			// A false result ends the whole acquisition rather than skipping that account.
			boolean locked = lock.tryLock();
			if (!locked) {
				releaseHeldLocks();
				throw new LockAcquireException(
						ResManager.loadKDString("当前账簿正在进行结账或反结账操作，请稍后再试", "PctCloseAccountOperator_1",
								"macc-pct", new Object[0]));
			}
			// Only locks that were actually obtained are recorded, so release closes nothing this
			// instance does not hold.
			heldLocks.add(lock);
		}
	}

	/**
	 * 释放当前持有的所有锁
	 */
	public void releaseHeldLocks() {
		// A failing close is only logged, so every remaining lock still gets its close attempt.
		for (DLock lock : heldLocks) {
			try {
				lock.close();
			} catch (Exception e) {
				logger.warn("释放互斥锁失败", e);
			}
		}
		// Clearing the list makes a second call a no-op instead of closing the same locks again.
		heldLocks.clear();
	}

	/**
	 * 执行批量合法性检查（成功时持锁但不释放，异常时释放锁）。
	 * 返回 CheckSummary，供调用方判断是否显示确认弹窗。
	 */
	public CheckSummary executeCheckWithLock(List<CloseEntryInfo> entries,
			List<Long> enabledCheckItemIds, String appNum) {
		// Entries whose account ID is null or 0 are dropped here and take no lock.
		List<Long> costAccountIds = extractCostAccountIds(entries);
		acquireLocks(costAccountIds);
		try {
			return doExecuteCheck(entries, enabledCheckItemIds, appNum);
		} catch (Exception e) {
			logger.error("结账合法性检查异常", e);
			// On failure the locks are freed before the exception is rethrown. On success they
			// deliberately stay held for executeCloseAndRelease.
			releaseHeldLocks();
			throw e;
		}
	}

	/**
	 * 执行结账（任一账簿失败即抛异常），方法结束时释放锁。
	 */
	public void executeCloseAndRelease(List<Long> costAccountIds) {
		try {
			// This method takes no locks itself and relies on those left by executeCheckWithLock.
			// The finally block frees them even when the close throws.
			PctCloseAccountService.closeAccount(costAccountIds);
		} finally {
			releaseHeldLocks();
		}
	}

	/**
	 * 执行反结账（获锁后执行，方法结束时释放锁）。
	 */
	public void executeUndoCloseAccount(List<CloseEntryInfo> entries) {
		List<Long> costAccountIds = extractCostAccountIds(entries);
		acquireLocks(costAccountIds);
		try {
			// If the rollback throws, no success logs are written, and the finally block still
			// frees the locks.
			PctCloseAccountService.undoCloseAccount(costAccountIds);
			// Success logs are written after the rollback succeeds, only for entries whose cost
			// account ID was passed to it.
			for (CloseEntryInfo entry : entries) {
				if (entry.getCostAccountId() == null || entry.getCostAccountId() == 0L) {
					continue;
				}
				PctCloseAccountLogService.createLog(entry.getCostAccountId(), entry.getPeriodId(),
						"uncloseaccount", true, null);
			}
		} finally {
			releaseHeldLocks();
		}
	}

	/**
	 * 对所有启用的检查项执行检查。
	 * 若有致命项偏差：立即创建失败日志，收集所有结果返回 CheckSummary，不提前 break。
	 */
	private CheckSummary doExecuteCheck(List<CloseEntryInfo> entries,
			List<Long> enabledCheckItemIds, String appNum) {
		CheckSummary summary = new CheckSummary();
		// With no check items enabled, every entry gets a success close log with a null check
		// task. This includes entries with a null or 0 account ID.
		if (enabledCheckItemIds == null || enabledCheckItemIds.isEmpty()) {
			for (CloseEntryInfo entry : entries) {
				PctCloseAccountLogService.createLog(entry.getCostAccountId(), entry.getPeriodId(),
						"closeaccount", true, null);
			}
			return summary;
		}
		for (CloseEntryInfo entry : entries) {
			Long costAccountId = entry.getCostAccountId();
			Long orgId = entry.getOrgId();
			Long periodId = entry.getPeriodId();
			// A fresh context is built per entry. The check task ID is read from it only after the
			// checks have run.
			CalcCheckContext context = PctCloseAccountCheckExecutor.buildCalcCheckContext(
					orgId, costAccountId, periodId, appNum);
			List<PctCloseAccountCheckExecutor.CheckResult> results = PctCloseAccountCheckExecutor.executeChecks(
					context, enabledCheckItemIds, appNum);
			Long checkTaskId = context.getCheckResultId();
			// Both maps are keyed by account ID. A duplicate account in the entries overwrites the
			// earlier results, while its messages still accumulate.
			summary.getCheckTaskIds().put(costAccountId, checkTaskId);
			summary.getAllResults().put(costAccountId, results);

			// 分类：级别为 2 的未通过项为致命错误，其余未通过项为警告
			boolean hasError = false;
			boolean hasWarn  = false;
			for (PctCloseAccountCheckExecutor.CheckResult r : results) {
				if (!r.isPassed()) {
					if ("2".equals(r.getLevel())) hasError = true;
					else hasWarn = true;
				}
			}

			// The error branch is checked first, so an account with errors never reaches the
			// warning branch.
			if (hasError) {
				// 记录失败日志，收集错误消息
				summary.setHasAnyError(true);
				PctCloseAccountLogService.createLog(costAccountId, periodId,
						"closeaccount", false, checkTaskId);
				for (PctCloseAccountCheckExecutor.CheckResult r : results) {
					if (!r.isPassed() && "2".equals(r.getLevel())) {
						summary.appendErrorMsg(costAccountId, r.getItemName(), r.getMessage());
					}
				}
			} else if (hasWarn) {
				// 仅警告级偏差：记录警告消息，不写日志
				summary.setHasAnyWarn(true);
				// Every failed item is listed here, because any failure that reaches this branch
				// is below level "2".
				for (PctCloseAccountCheckExecutor.CheckResult r : results) {
					if (!r.isPassed()) {
						summary.appendWarnMsg(costAccountId, r.getItemName(), r.getMessage());
					}
				}
			} else {
				// 全部通过：直接写日志，无需用户确认
				PctCloseAccountLogService.createLog(costAccountId, periodId,
						"closeaccount", true, checkTaskId);
			}
		}
		// The flags cover the whole batch. One failing account sets hasAnyError even though other
		// accounts may already have success logs written.
		return summary;
	}

	/**
	 * 从 CloseEntryInfo 列表中提取成本账簿 ID 列表
	 */
	private List<Long> extractCostAccountIds(List<CloseEntryInfo> entries) {
		List<Long> ids = new ArrayList<>();
		for (CloseEntryInfo entry : entries) {
			// Both null and 0 count as no account.
			if (entry.getCostAccountId() != null && entry.getCostAccountId() != 0L) {
				ids.add(entry.getCostAccountId());
			}
		}
		return ids;
	}

	// ========== 内部数据结构 ==========

	/**
	 * 单行结账/反结账请求信息
	 */
	public static class CloseEntryInfo {
		/** 成本账簿 ID */
		private final Long costAccountId;
		/** 组织 ID（检查用） */
		private final Long orgId;
		/** 当前所在期间 */
		private final Long periodId;

		/**
		 * Values are stored as given, without null checks; the operator skips null or 0 account
		 * IDs when locking.
		 */
		public CloseEntryInfo(Long costAccountId, Long orgId, Long periodId) {
			this.costAccountId = costAccountId;
			this.orgId = orgId;
			this.periodId = periodId;
		}

		/** 成本账簿 ID */
		public Long getCostAccountId() {
			return costAccountId;
		}

		/** 组织 ID */
		public Long getOrgId() {
			return orgId;
		}

		/** 当前所在期间 ID */
		public Long getPeriodId() {
			return periodId;
		}
	}

	/**
	 * 批量检查结果摘要，供调用方判断是否显示确认弹窗
	 */
	public static class CheckSummary {
		/**
		 * Only doExecuteCheck sets these flags, and only ever to true.
		 */
		private boolean hasAnyError = false;
		private boolean hasAnyWarn  = false;
		private final StringBuilder errorMsg = new StringBuilder();
		private final StringBuilder warnMsg  = new StringBuilder();
		/**
		 * LinkedHashMap keeps the accounts in the order the entries were checked.
		 */
		private final Map<Long, Long> checkTaskIds = new LinkedHashMap<>();
		private final Map<Long, List<PctCloseAccountCheckExecutor.CheckResult>> allResults = new LinkedHashMap<>();

		/** 是否存在致命错误（级别=2） */
		public boolean isHasAnyError() { return hasAnyError; }
		/** 设置是否存在致命错误 */
		public void setHasAnyError(boolean v) { this.hasAnyError = v; }

		/** 是否存在警告（非致命的未通过项） */
		public boolean isHasAnyWarn() { return hasAnyWarn; }
		/** 设置是否存在警告 */
		public void setHasAnyWarn(boolean v) { this.hasAnyWarn = v; }

		/** 所有致命错误消息拼接字符串 */
		public String getErrorMsg() { return errorMsg.toString(); }
		/** 所有警告消息拼接字符串 */
		public String getWarnMsg() { return warnMsg.toString(); }

		/** costAccountId → checkTaskId */
		public Map<Long, Long> getCheckTaskIds() { return checkTaskIds; }
		/** costAccountId → 检查结果列表 */
		public Map<Long, List<PctCloseAccountCheckExecutor.CheckResult>> getAllResults() { return allResults; }

		/** 追加致命错误消息 */
		public void appendErrorMsg(Long costAccountId, String itemName, String msg) {
			// Example: account 1001, item "A", message "B" appends "[1001] A：B" plus a newline. A
			// null item or message becomes empty.
			errorMsg.append("[").append(costAccountId).append("] ")
					.append(itemName != null ? itemName : "").append("：")
					.append(msg != null ? msg : "").append("\n");
		}

		/** 追加警告消息 */
		public void appendWarnMsg(Long costAccountId, String itemName, String msg) {
			warnMsg.append("[").append(costAccountId).append("] ")
					.append(itemName != null ? itemName : "").append("：")
					.append(msg != null ? msg : "").append("\n");
		}

		/** 全部通过（无错误无警告） */
		public boolean isAllPassed() {
			// True for a fresh summary, so an empty entry list counts as passed.
			return !hasAnyError && !hasAnyWarn;
		}
	}

	/**
	 * 锁获取失败异常
	 */
	public static class LockAcquireException extends RuntimeException {
		public LockAcquireException(String message) {
			super(message);
		}
	}
}
