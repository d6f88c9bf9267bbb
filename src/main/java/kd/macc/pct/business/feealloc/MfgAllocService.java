/*
 * Imports, validates and allocates project fee amounts within cost centers (pct_costcenterinalloc)
 * and between cost centers (pct_costcenteralloc). Import reads fee collection bills and, for the
 * within-center case, allocated between-center bills, then matches them to allocation standards,
 * validates them, and hands the rows to MfgFeeImportService. buildAllocDim must run first, because
 * it writes the allocation and import dimension sets and comma-terminated strings into the shared
 * MfgFeeAllocImportParam that later queries splice into their field lists. Allocation validates
 * the selected bills and then dispatches to the remote CostcenterAllocService. Deletion first
 * expires bills with direct SQL and then deletes them on a pool thread; every public entry point
 * updates progress by progressId and releases its mutex key in finally.
 */
package kd.macc.pct.business.feealloc;

import com.google.common.collect.Lists;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.MulComboProp;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.cad.business.feealloc.MfgFeeAllocBase;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.enums.MfgFeeAllocTypeEnum;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCloseAccountHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MaccBizMetricsServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

/**
 * <p>成本中心内和成本中心间分配common。
 *
 */
public class MfgAllocService extends MfgFeeAllocBase {

    private static final Log logger = LogFactory.getLog(MfgAllocService.class);

    /**
     * Prefix for the algo keys of DataSet queries, so that queries from this class can be told
     * apart by key.
     */
    private static final String ALGO_KEY_CLASS_NAME = MfgAllocService.class.getCanonicalName();

    /**
     * The %s is filled with the entity's table alias. The three placeholders bind in order to
     * forgid, fbillstatus and fid, matching the SqlParameter arrays built in expireMfgFeeBill.
     */
    private static final String EXPIRE_UPDATE_SQL = "update %s set forgid = ?,fbillstatus=? where fid = ?";
    /**
     * Same as EXPIRE_UPDATE_SQL but leaves fbillstatus alone; it is bound by expireCalcReport with
     * only the org value and the id.
     */
    private static final String EXPIRE_UPDATE_REPORT_SQL = "update %s set forgid = ? where fid = ?";
    /**
     * Status written to MfgAllocResult before the remote allocation call; it stays unless error
     * rows come back.
     */
    private static final String ALLOC_RESULT_SUCCESS = "1";
    /**
     * Set when the allocation service reports errors, and, in doAlloc only, whenever any
     * validation message exists; it also switches the metrics result code to "02".
     */
    private static final String ALLOC_RESULT_FAILURE = "3";

    /**
     * 根据导入参数构建通用的过滤条件(org, costaccount, period) + 可选成本中心字段过滤
     */
    public QFilter getImportParamFilter(MfgFeeAllocImportParam importDto, String costcenterField, boolean enableCostCenterCache) {
        // org, cost account and period must always match exactly. The two optional IN conditions
        // are ANDed, so when factory mode and the import cost-center scope both apply, a row must
        // be in both getCostCenterIds and getImportCostCenterIds.
        QFilter filter = new QFilter("org", QCP.equals, importDto.getOrg());
        filter.and("costaccount", QCP.equals, importDto.getCostaccount());
        filter.and("period", QCP.equals, importDto.getPeriod());
        if (importDto.isEnableFactory() && !CadEmptyUtils.isEmpty(costcenterField)) {
            filter.and(costcenterField, QCP.in, importDto.getCostCenterIds());
        }
        // Callers pass enableCostCenterCache=false to ignore the user's import scope, as
        // getCcBenefBill does before adding its own cost-center condition.
        if (enableCostCenterCache && !CadEmptyUtils.isEmpty(importDto.getImportCostCenterIds())) {
            filter.and(costcenterField, QCP.in, importDto.getImportCostCenterIds());
        }
        return filter;
    }

    /**
     * 判断单据所在成本中心是否有数据
     * @param importDto
     * @param entityName 实体名称
     * @param allocStatus
     * @return
     */
    public boolean isBillHasDataFilterByCostCenter(MfgFeeAllocImportParam importDto, String entityName, String allocStatus){
        // Unlike getImportParamFilter, factory mode restricts by manuorg here rather than by the
        // cost-center list. The result is a plain existence check with no rows loaded.
        Set<Long> costCenterIds = importDto.getImportCostCenterIds();
        QFilter filter = new QFilter("org", QCP.equals, importDto.getOrg());
        filter.and("costaccount", QCP.equals, importDto.getCostaccount());
        filter.and("period", QCP.equals, importDto.getPeriod());
        if (importDto.isEnableFactory()) {
            filter.and("manuorg", "in", importDto.getManuorg());
        }
        if(!CadEmptyUtils.isEmpty(costCenterIds)){
            // On cad_mfgfeeallocco and pct_costcenterinalloc the cost center to filter on is benefcostcenter.
            String costCenterField = "cad_mfgfeeallocco".equals(entityName) || "pct_costcenterinalloc".equals(entityName) ? "benefcostcenter" : "costcenter";
            filter.and(costCenterField, "in", costCenterIds);
        }
        // An empty allocStatus means bills in any allocation status count.
        if (!StringUtils.isEmpty(allocStatus)) {
            filter.and("allocstatus", QCP.equals, allocStatus);
        }
        return QueryServiceHelper.exists(entityName, filter.toArray());
    }

    /**
     * 确认单据里是否生成过凭证号
     * @param importDto
     * @param entityName
     * @return
     */
    public boolean isBillGenVounumsFilterByCostCenter(MfgFeeAllocImportParam importDto, String entityName){
        // Only the within-center entity is read by benefcostcenter here; every other entity,
        // including cad_mfgfeeallocco, is filtered on costcenter.
        String costCenterField = "costcenter";
        if("pct_costcenterinalloc".equals(entityName)){
            costCenterField = "benefcostcenter";
        }
        Set<Long> costCenterIds = importDto.getImportCostCenterIds();
        QFilter filter = new QFilter("org", QCP.equals, importDto.getOrg());
        filter.and("costaccount", QCP.equals, importDto.getCostaccount());
        filter.and("period", QCP.equals, importDto.getPeriod());
        if (importDto.isEnableFactory()) {
            filter.and("manuorg", "in", importDto.getManuorg());
        }
        if(!CadEmptyUtils.isEmpty(costCenterIds)){
            filter.and(costCenterField, "in", costCenterIds);
        }
        // A bill counts as carrying a voucher number when vouchernum differs from the single-space
        // string.
        filter.and("vouchernum", QCP.not_equals, " ");
        return QueryServiceHelper.exists(entityName, filter.toArray());
    }

    /**
     * 判断是否存在未确认的单据
     *
     * @param importDto
     * @param entityName 实体名称
     * @return
     */
    public boolean isHasNotConfirmBill(MfgFeeAllocImportParam importDto, String entityName) {
        // Uses the shared import filter with the import scope enabled, so in factory mode the
        // cost-center list, not manuorg, narrows the check. Any bill whose allocstatus is not the
        // confirm value makes this return true.
        QFilter filter = getImportParamFilter(importDto, "pct_costcenterinalloc".equals(entityName) ? "benefcostcenter" : "costcenter", true);
        filter.and("allocstatus", QCP.not_equals, ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        boolean exists = QueryServiceHelper.exists(entityName, filter.toArray());
        if (exists) {
            return true;
        }
        return false;
    }

    /**
     * Expiry runs first and synchronously, so the bills and their calc reports stop matching
     * org-based filters at once. The actual deletes then run later on pool threads. The same id
     * set is used for both the within-center bills and cad_alloccalcreport.
     */
    public void deleteInnerCostcenterBills(MfgFeeAllocImportParam importDto) {
        Set<Long> innerIds = getCoUnConfirmEntityBillIds(importDto);
        if (!innerIds.isEmpty()) {
            expireMfgFeeBill(innerIds, "pct_costcenterinalloc");
            expireCalcReport(innerIds, "cad_alloccalcreport");
            asyncDeleteData(innerIds, "pct_costcenterinalloc");
            asyncDeleteData(innerIds, "cad_alloccalcreport");
        }
    }

    /**
     * 取得未确认的内分配单
     *
     * @param importDto
     * @return
     */
    public Set<Long> getCoUnConfirmEntityBillIds(MfgFeeAllocImportParam importDto) {
        // Only unallocated and allocated bills are taken, so confirmed within-center bills are
        // never returned for deletion. The scope is read from benefcostcenter.
        Set<Long> ids = new HashSet<>(16);
        QFilter filter = new QFilter("org", QCP.equals, importDto.getOrg());
        filter.and("costaccount", QCP.equals, importDto.getCostaccount());
        filter.and("period", QCP.equals, importDto.getPeriod());
        filter.and("allocstatus", QCP.in, new String[]{ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue(), ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue()});
        if (importDto.isEnableFactory()) {
            filter.and("manuorg", "in", importDto.getManuorg());
        }
        if (!CadEmptyUtils.isEmpty(importDto.getImportCostCenterIds())) {
            filter.and("benefcostcenter", QCP.in, importDto.getImportCostCenterIds());
        }
        String distinctProps = "id";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getEntityBillIds()", "pct_costcenterinalloc", distinctProps, new QFilter[]{filter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Column 0 is the single selected field, id; the HashSet removes ids repeated
                // across rows.
                ids.add(row.getLong(0));
            }
        }
        return ids;
    }

    /**
     * 取得单据id
     *
     * @param importDto
     * @return
     */
    public Set<Long> getEntityBillIds(MfgFeeAllocImportParam importDto, String entityName, String costCenterField, String allocStatusField, String allocStatus) {
        // allocStatus is an exclusion: the filter is allocStatusField != allocStatus. Each
        // optional condition applies only when both its field name and value are given. For
        // example, ("allocstatus", "2") returns every bill in scope except those with status 2.
        Set<Long> costCenterId = importDto.getImportCostCenterIds();
        Set<Long> ids = new HashSet<>(16);
        QFilter filter = new QFilter("org", QCP.equals, importDto.getOrg());
        filter.and("costaccount", QCP.equals, importDto.getCostaccount());
        filter.and("period", QCP.equals, importDto.getPeriod());
        if (importDto.isEnableFactory()) {
            filter.and("manuorg", "in", importDto.getManuorg());
        }
        if (!CadEmptyUtils.isEmpty(costCenterId) && !CadEmptyUtils.isEmpty(costCenterField)) {
            filter.and(costCenterField, QCP.in, costCenterId);
        }
        if (!CadEmptyUtils.isEmpty(allocStatus) && !CadEmptyUtils.isEmpty(allocStatusField)) {
            filter.and(allocStatusField, QCP.not_equals, allocStatus);
        }
        String distinctProps = "id";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getEntityBillIds", entityName, distinctProps, new QFilter[]{filter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                ids.add(row.getLong(0));
            }
        }
        return ids;
    }

    /**
     * Returns at once; the delete runs on a pool thread inside its own new transaction. It
     * therefore commits or fails apart from the caller's transaction, and failures are not
     * reported back to the caller. The ids set is read later on that thread.
     */
    protected void asyncDeleteData(Set<Long> ids, String entity) {
        ThreadPools.executeOnce("MfgFeeAllocBase.asyncDeleteData", new Runnable() {
            @Override
            public void run() {
                try (TXHandle h = TX.requiresNew()) {
                    if (ids.size() > 0) {
                        deleteMfgFeeBill(ids, entity);
                    }
                }
            }
        });
    }

    /**
     * A null or empty set is a no-op. Otherwise the ids are deleted through the entity's metadata,
     * so the platform delete service handles the whole bill.
     */
    protected void deleteMfgFeeBill(Set<Long> billIds, String entityType) {
        if (billIds != null && !billIds.isEmpty()) {
            MainEntityType dt = EntityMetadataCache.getDataEntityType(entityType);
            DeleteServiceHelper.delete(dt, billIds.toArray());
        }
    }

    /**
     * Rewrites org and bill status in place, one batch row per id, on the "cal" route. Because org
     * changes, the expired bills no longer match the org-equal filters used by the queries in this
     * class.
     */
    protected void expireMfgFeeBill(Set<Long> billIds, String entityType) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        MainEntityType mt = EntityMetadataCache.getDataEntityType(entityType);
        List<Object[]> paramsList = new ArrayList<>(billIds.size());
        for (Long id : billIds) {
            SqlParameter[] params = new SqlParameter[3];
            // 对应数据库forgid
            params[0] = new SqlParameter("org", Types.BIGINT, 999999L);
            // 对应数据库billstatus
            params[1] = new SqlParameter("billstatus", Types.VARCHAR, "A");
            // Binds the last placeholder, fid, so each batch row updates exactly the bill with
            // that id.
            params[2] = new SqlParameter("id", Types.BIGINT, id);
            paramsList.add(params);
        }
        String sql = String.format(EXPIRE_UPDATE_SQL, mt.getAlias());
        DB.executeBatch(new DBRoute("cal"), sql, paramsList);
    }

    /**
     * Calc reports have no bill status, so only forgid is rewritten. An empty or null set returns
     * before any metadata lookup.
     */
    protected void expireCalcReport(Set<Long> billIds, String entityType) {
        if (CadEmptyUtils.isEmpty(billIds)) {
            return;
        }
        MainEntityType mt = EntityMetadataCache.getDataEntityType(entityType);
        List<Object[]> paramsList = new ArrayList<>(billIds.size());
        for (Long id : billIds) {
            SqlParameter[] params = new SqlParameter[2];
            // 对应数据库forgid
            params[0] = new SqlParameter("org", Types.BIGINT, 999999L);
            params[1] = new SqlParameter("id", Types.BIGINT, id);
            paramsList.add(params);
        }
        String sql = String.format(EXPIRE_UPDATE_REPORT_SQL, mt.getAlias());
        DB.executeBatch(new DBRoute("cal"), sql, paramsList);
    }

    /**
     * 成本中心间费用分配处理
     *
     * @param ids
     * @return
     */
    public MfgAllocResult doCcAlloc(List<Long> ids, String appnum, String progressId) {
        // Flow: load the bills, keep those passing validateCommon, skip confirmed ones, call
        // feeBetweenCostcenterAlloc once for the remaining ids, collect its messages, and record
        // metrics. Exceptions from the outer block are only logged, so the caller still receives a
        // result, possibly without verify messages.
        refreshProgress(ResManager.loadKDString("成本中心间费用分配开始", "MfgAllocService_30", "macc-pct", new Object[0]), 1, 3, false, progressId);
        MfgAllocResult allocResult = new MfgAllocResult();
        long orgId = 0L;
        long costAccountId = 0L;
        long periodId = 0L;
        try {
            DynamicObjectCollection cols = getBetweenCostcenterBill(ids);
            List<String> errorMsgs = new ArrayList<>();
            List<DynamicObject> dynCols = validateCommon(cols, errorMsgs, "pct_costcenteralloc", appnum);
            if (dynCols.size() > 0) {
                List<Long> allocIds = new ArrayList<>(dynCols.size());
                // org, cost account and period are taken from the first validated bill, even a
                // confirmed one, because the assignments come before the status check. Bills are
                // ordered by period ascending, so that bill has the earliest period among the
                // validated ones.
                for (DynamicObject dynObj : dynCols) {
                    // 当前期间等取第一行的
                    if (orgId == 0L) {
                        orgId = dynObj.getLong("org");
                    }
                    if (costAccountId == 0L) {
                        costAccountId = dynObj.getLong("costaccount");
                    }
                    if (periodId == 0L) {
                        periodId = dynObj.getLong("period");
                    }
                    if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(dynObj.getString("allocstatus"))) {
                        String tips = ResManager.loadKDString("单据已分配，不能再分配。", "MfgAllocService_31", "macc-pct", new Object[0]);
                        errorMsgs.add(String.format("%s:%s", dynObj.getString("billno"), tips));
                        continue;
                    }
                    allocIds.add(dynObj.getLong("id"));
                }
                if (allocIds.size() > 0) {
                    long allocStart = System.currentTimeMillis();
                    // Metrics result code: "00" on success, "02" when the service returns error
                    // rows, "01" when the call throws.
                    String allocResultCode = "00";
                    try {
                        refreshProgress(ResManager.loadKDString("获取分配标准分配中，请稍候。", "MfgAllocService_3", "macc-pct", new Object[0]), 2, 3, false, progressId);
                        Map<String, Object> params = new HashMap<>(2);
                        allocResult.setAllocStatus(ALLOC_RESULT_SUCCESS);
                        // Argument order must match the remote service: org, cost account, period,
                        // bill ids, and an empty parameter map. The result map may carry
                        // "errorMsg" and "reportId".
                        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("macc", "pct", "CostcenterAllocService", "feeBetweenCostcenterAlloc", new Object[]{orgId, costAccountId, periodId, allocIds, params});
                        if (result != null) {
                            List<Object[]> allocErrorMsgs = (List<Object[]>) result.get("errorMsg");
                            if (!CadEmptyUtils.isEmpty(allocErrorMsgs)) {
                                for (Object[] errorMsg : allocErrorMsgs) {
                                    // Index 2 of each returned error row is taken as the message
                                    // text. Any error row marks the whole run as failed.
                                    errorMsgs.add((String) errorMsg[2]);
                                }
                                allocResult.setAllocStatus(ALLOC_RESULT_FAILURE);
                            }
                            Object reportIdObj = result.get("reportId");
                            // The report id is read only when it is a Number, so a missing or
                            // non-numeric value leaves it unset.
                            if (reportIdObj instanceof Number) {
                                allocResult.setReportId(((Number) reportIdObj).longValue());
                            }
                        }
                        if (ALLOC_RESULT_FAILURE.equals(allocResult.getAllocStatus())) {
                            allocResultCode = "02";
                        }
                    } catch (Exception ex) {
                        allocResultCode = "01";
                        logger.error("调用成本中心间费用分配失败：" + ex.getMessage(), ex);
                        String tips = ResManager.loadKDString("分配失败。", "MfgAllocService_32", "macc-pct", new Object[0]);
                        errorMsgs.add(tips + ex.getMessage());
                    } finally {
                        // Runs for success, error rows and exceptions alike, with the count of ids
                        // sent and the elapsed milliseconds of the call.
                        recordBizMetrics(orgId, costAccountId, periodId, appnum, "pct_costcenteralloc", allocResultCode, allocIds.size(), System.currentTimeMillis() - allocStart);
                    }
                }
            } else if (!CadEmptyUtils.isEmpty(cols)) {
                // When no bill passes validation, only the cost account is read, so that the mutex
                // key released below still names the right account. Unlike doAlloc, the status is
                // not set to failure here.
                costAccountId = cols.get(0).getLong("costaccount");
            }
            allocResult.setVerifyMsgs(errorMsgs);
        } catch (Exception e) {
            logger.error("成本中心间费用分配失败", e);
        } finally {
            // The key is the cost account id followed by the literal, for example 1001 gives
            // "1001pctcobetweenalloc". If no bill was loaded the id stays 0, giving
            // "0pctcobetweenalloc".
            SimpleMutexHelper.releaseXMutex("pctcobetweenalloc", costAccountId + "pctcobetweenalloc");
            // Passing -1 makes refreshProgress set complete equal to total, marking the task
            // finished even after failures.
            refreshProgress(ResManager.loadKDString("成本中心间费用分配完成。", "MfgAllocService_33", "macc-pct", new Object[0]), -1, 0, false, progressId);
        }
        return allocResult;
    }

    /**
     * 取出成本中心间费用分配单字段
     *
     * @param ids
     * @return
     */
    public DynamicObjectCollection getBetweenCostcenterBill(List<Long> ids) {
        QFilter filter = new QFilter("id", "in", ids);
        String absorbSelectFields = "id,billno,org,costaccount,manuorg,period,allocstatus";
        // Sorted by period ascending, which decides which bill supplies org, cost account and
        // period in doCcAlloc.
        return QueryServiceHelper.query("pct_costcenteralloc", absorbSelectFields, filter.toArray(), "period asc");
    }

    /**
     * 成本中心内费用分配处理
     *
     * @param ids
     * @return
     */
    public MfgAllocResult doAlloc(List<Long> ids, String appnum, String progressId) {
        // Mirrors doCcAlloc for within-center bills. It also rejects bills flagged as direct
        // allocation, and any validation message marks the overall status as failed even when some
        // bills were allocated.
        refreshProgress(ResManager.loadKDString("成本中心内费用分配开始。", "MfgAllocService_0", "macc-pct", new Object[0]), 1, 3, false, progressId);
        MfgAllocResult allocResult = new MfgAllocResult();
        long costAccountId = 0L;
        long orgId = 0L;
        long periodId = 0L;
        try {
            DynamicObjectCollection cols = getInnerCostcenterBill(ids);
            List<String> errorMsgs = new ArrayList<>();
            List<DynamicObject> dynCols = validateCommon(cols, errorMsgs, "pct_costcenterinalloc", appnum);
            if (dynCols.size() > 0) {
                List<Long> allocIds = new ArrayList<>(dynCols.size());
                for (DynamicObject dynObj : dynCols) {
                    if (costAccountId == 0L) {
                        costAccountId = dynObj.getLong("costaccount");
                    }
                    if (orgId == 0L) {
                        orgId = dynObj.getLong("org");
                    }
                    // 当前期间等取第一行的
                    if (periodId == 0L) {
                        periodId = dynObj.getLong("period");
                    }
                    if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(dynObj.getString("allocstatus"))) {
                        String tips = ResManager.loadKDString("单据已确认，不能再进行分配。", "MfgAllocService_1", "macc-pct", new Object[0]);
                        errorMsgs.add(String.format("%s:%s", dynObj.getString("billno"), tips));
                        continue;
                    }
                    // directalloc is read as a string, so only the exact text "true" counts as a
                    // direct-allocation bill.
                    if ("true".equals(dynObj.getString("directalloc"))) {
                        String tips = ResManager.loadKDString("为“直接分配”类型单据，不能进行分配。", "MfgAllocService_2", "macc-pct", new Object[0]);
                        errorMsgs.add(String.format("%s:%s", dynObj.getString("billno"), tips));
                        continue;
                    }
                    allocIds.add(dynObj.getLong("id"));
                }
                if (allocIds.size() > 0) {
                    long allocStart = System.currentTimeMillis();
                    String allocResultCode = "00";
                    // 调用分配服务
                    try {
                        refreshProgress(ResManager.loadKDString("获取分配标准分配中，请稍候。", "MfgAllocService_3", "macc-pct", new Object[0]), 2, 3, false, progressId);
                        Map<String, Object> params = new HashMap<>(2);
                        allocResult.setAllocStatus(ALLOC_RESULT_SUCCESS);
                        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("macc", "pct", "CostcenterAllocService", "feeInnerCostcenterAlloc", new Object[]{orgId, costAccountId, periodId, allocIds, params});
                        if (result != null) {
                            List<Object[]> allocErrorMsgs = (List<Object[]>) result.get("errorMsg");
                            if (!CadEmptyUtils.isEmpty(allocErrorMsgs)) {
                                for (Object[] errorMsg : allocErrorMsgs) {
                                    errorMsgs.add((String) errorMsg[2]);
                                }
                                allocResult.setAllocStatus(ALLOC_RESULT_FAILURE);
                            }
                            Object reportIdObj = result.get("reportId");
                            if (reportIdObj instanceof Number) {
                                allocResult.setReportId(((Number) reportIdObj).longValue());
                            }
                        }
                        if (ALLOC_RESULT_FAILURE.equals(allocResult.getAllocStatus())) {
                            allocResultCode = "02";
                        }
                    } catch (Exception ex) {
                        allocResultCode = "01";
                        logger.error("调用成本中心内费用分配失败：" + ex.getMessage(), ex);
                        String tips = ResManager.loadKDString("分配出现错误：", "MfgAllocService_4", "macc-pct", new Object[0]);
                        errorMsgs.add(tips + ex.getMessage());
                    } finally {
                        recordBizMetrics(orgId, costAccountId, periodId, appnum, "pct_costcenterinalloc", allocResultCode, allocIds.size(), System.currentTimeMillis() - allocStart);
                    }
                }
            } else {
                if (!CadEmptyUtils.isEmpty(cols)) {
                    // Every loaded bill failed validation; the run is reported as failed and the
                    // cost account is kept for the mutex key.
                    allocResult.setAllocStatus(ALLOC_RESULT_FAILURE);
                    costAccountId = cols.get(0).getLong("costaccount");
                }
            }
            // A single rejected bill makes the whole result a failure, even if the remote call
            // succeeded for the others.
            if (!CadEmptyUtils.isEmpty(errorMsgs)) {
                allocResult.setAllocStatus(ALLOC_RESULT_FAILURE);
            }
            allocResult.setVerifyMsgs(errorMsgs);
        } catch (Exception e) {
            logger.error("调用成本中心内费用分配失败：", e);
        } finally {
            SimpleMutexHelper.releaseXMutex("pctcoinneralloc", costAccountId + "pctcoinneralloc");
            refreshProgress(ResManager.loadKDString("成本中心内费用分配完成。", "MfgAllocService_5", "macc-pct", new Object[0]), -1, 0, false, progressId);
        }
        return allocResult;
    }

    /**
     * Keeps only bills in their cost account's current period and not in a closed period; each
     * rejection adds a "billno:reason" message. Period and multi-factory lookups are cached per
     * cost account, and close status per key. Without multi-factory, no close check is made.
     */
    public List<DynamicObject> validateCommon(DynamicObjectCollection dynCols, List<String> errorMsgs, String entityId, String appNum) {
        // 缓存当前期间
        Map<Long, Long> accCurPeriodMap = new HashMap<>();
        // 成本账簿是否启用了多分厂
        Map<Long, Boolean> accEnableFactoryMap = new HashMap<>();
        Map<String, Boolean> closeAccountMap = new HashMap<>();
        Map<String, String> manuorgNameMap = null;
        List<DynamicObject> successObj = new ArrayList<>();
        for (DynamicObject dynObj : dynCols) {
            // 校验是否为当前期间
            Long costaccountId = dynObj.getLong("costaccount");
            Long orgId = dynObj.getLong("org");
            // The current period is cached per cost account, so several bills of one account cost
            // one lookup. A bill whose period differs is rejected before the close check.
            Long curPeriodId = 0L;
            if (!accCurPeriodMap.containsKey(costaccountId)) {
                curPeriodId = PeriodHelper.getProjectCostAccountCurrentPeriod(costaccountId);
                accCurPeriodMap.put(costaccountId, curPeriodId);
            } else {
                curPeriodId = accCurPeriodMap.get(costaccountId);
            }
            if (!curPeriodId.equals(dynObj.getLong("period"))) {
                String tips = ResManager.loadKDString("操作失败，不允许对非当前期间数据进行操作。", "MfgAllocService_6", "macc-pct", new Object[0]);
                errorMsgs.add(String.format("%s:%s", dynObj.getString("billno"), tips));
                continue;
            }
            // 校验生产组织、成本账簿、期间是否关账
            if (!accEnableFactoryMap.containsKey(costaccountId)) {
                Boolean enableMulFactory = CostAccountHelper.isEnableMulFactory(costaccountId);
                accEnableFactoryMap.put(costaccountId, enableMulFactory);
            }
            if (accEnableFactoryMap.get(costaccountId)) {
                Long manuorgId = dynObj.getLong("manuorg");
                // Key joins org, manuorg, cost account and period, for example org 1, manuorg 2,
                // account 3, period 4 gives "1@2@3@4". The close status is computed once per
                // combination.
                String key = String.format("%s@%s@%s@%s", orgId, manuorgId, costaccountId, curPeriodId);
                if (!closeAccountMap.containsKey(key)) {
                    closeAccountMap.put(key, CostCloseAccountHelper.checkIsCloseAccount(orgId, manuorgId, costaccountId, curPeriodId));
                }
                if (closeAccountMap.get(key)) {
                    // The manuorg name map is built once, on the first closed bill, from that
                    // bill's org, and is reused for later messages.
                    if (manuorgNameMap == null) {
                        manuorgNameMap = getManuOrgName(orgId, entityId, appNum);
                    }
                    errorMsgs.add(String.format(ResManager.loadKDString("%1$s:生产组织“%2$s”+成本账簿+当前期间已关账，不允许进行操作。", "MfgAllocService_7", "macc-pct", new Object[0]),
                            dynObj.getString("billno"), manuorgNameMap.get(manuorgId.toString())));
                    continue;
                }
            }
            successObj.add(dynObj);
        }
        return successObj;
    }

    /**
     * Maps each permitted production org's combo value, a string id, to its caption. That is why
     * validateCommon looks names up by manuorgId.toString().
     */
    private Map<String, String> getManuOrgName(Long orgId, String entityId, String appNum) {
        List<ComboItem> permProOrgsByAccOrg = ImportServiceHelper.getPermProOrgsByAccOrg(orgId, entityId, appNum);
        Map<String, String> map = new HashMap<>(permProOrgsByAccOrg.size());
        for (ComboItem item : permProOrgsByAccOrg) {
            map.put(item.getValue(), item.getCaption().toString());
        }
        return map;
    }

    /**
     * 成本中心内引入操作
     *
     * @param importDto
     * @return
     */
    public ExecuteResult feeAllocInnerCostCenterImport(MfgFeeAllocImportParam importDto, String progressId, int currentIndex) {
        // Progress spans 7 steps per period when not actMfg. For example, 3 periods at
        // currentIndex 2 give total 21 and a first step of 8. The later steps report against a
        // fixed total of 11 instead.
        int totalSize = 7;
        if (!importDto.isActMfg()) {
            totalSize = importDto.getCalcPeriodMap().size() * 7;
        }
        int current = (currentIndex - 1) * 7;
        refreshProgress(String.format(ResManager.loadKDString("成本中心内费用分配导入开始", "MfgAllocService_8", "macc-pct", new Object[0])), current + 1, totalSize, false, progressId);
        // Pipeline: build dimensions, check dimension fields, gather source rows, check for
        // multiple standards, match standards, check for missing and disabled standards, attach
        // sub-elements, diff against existing bills, add profit centers, import. Each failed check
        // returns its own ExecuteResult, and the finally block still releases the mutex.
        logger.info("成本中心内费用分配-引入单据：{}", importDto);
        ExecuteResult result = new ExecuteResult();
        try {
            long time = System.currentTimeMillis();
            Set<String> errorInfo = new HashSet<>(16);
            // 构造维度信息
            buildAllocDim(importDto);
            // 维度信息校验
            ExecuteResult dimCheckResult = validateAllocDim(importDto, errorInfo);
            if (dimCheckResult != null) {
                return dimCheckResult;
            }
            refreshProgress(ResManager.loadKDString("获取项目费用归集单和成本中心内费用分配单的数据", "MfgAllocService_34", "macc-pct", new Object[0]), 5, 11, false,
                    progressId);
            DataSet allocStdDs = getMfgAllocStd(importDto.getOrg(), MfgFeeAllocTypeEnum.NONPROD.getValue(), importDto.getAppnum(), importDto.getPeriod(),
                    importDto.getCostaccount());
            // Cost centers that have a standard of this type are passed to getCcInnerSrcBills.
            // Those centers are excluded from the within-center fee rows unless the row carries a
            // cost object.
            DataSet stdCostcenterDs = allocStdDs.filter("costcenter>0");
            Set<Long> costcenterIds = new HashSet<>(10);
            while (stdCostcenterDs.hasNext()) {
                Long costcneterId = stdCostcenterDs.next().getLong("costcenter");
                costcenterIds.add(costcneterId);
            }
            DataSet ds = getCcInnerSrcBills(importDto, costcenterIds);
            // 是否启用公共费用消价
            Boolean eliminPrice = GroupCostHelper.isEliminPrice(importDto.getCostaccount());
            // 是否集团成本账簿
            Boolean groupCostAccount = GroupCostHelper.isGroupCostAccount(importDto.getCostaccount());
            // Runs before the empty check, so it is applied even when there is nothing to import.
            updateGroupOrCrop("pct_costcenterinalloc", importDto.getOrg(), importDto.getCostaccount(), importDto.getPeriod(), eliminPrice, groupCostAccount);
            if (ds == null || ds.isEmpty()) {
                return result;
            }
            // 分配标准：同一个成本中心维护了多个分配标准
            ExecuteResult mulStdCheckResult = validateMulStandard(importDto, "sca_overheadallotcost", errorInfo);
            if (mulStdCheckResult != null) {
                return mulStdCheckResult;
            }
            refreshProgress(ResManager.loadKDString("匹配成本中心内分配标准", "MfgAllocService_10", "macc-pct", new Object[0]), 7, 11, false, progressId);
            DataSet billAndStdDs = costcenterMatchStd(ds, importDto);
            // 分配标准未维护；所在成本中心没有定义分配标准；成本子要素与费用项目关系表未定义成本子要素
            ExecuteResult stdNullCheckResult = validateStdNotNull(importDto, billAndStdDs, errorInfo);
            if (stdNullCheckResult != null) {
                return stdNullCheckResult;
            }
            // 分配标准状态判断
            DataSet costdriverNotEnableDs = billAndStdDs.copy().filter("costdriverenable = '0' or costdriverstatus in('A','B')");
            if (!costdriverNotEnableDs.isEmpty()) {
                String tips = ResManager.loadKDString("导入失败，“%1$s”下“%2$s”需要重新维护对应的分配标准。", "MfgAllocService_11", "macc-pct", new Object[0]);
                String errorMsg = getCostcenterFeeTip(costdriverNotEnableDs, tips, errorInfo);
                result.setErrorInfo(errorInfo);
                result.setErrorNotification(errorMsg);
                billAndStdDs.close();
                return result;
            }
            // 费用项目关系表获取成本子要素
            DataSet feeSubelementDs = getFeeAndSubElementDs(importDto.getOrg(), importDto.getAppnum());
            // A left join, so expense items with no mapping keep null element and sub-element,
            // which validateSubElement then reports.
            billAndStdDs = billAndStdDs.leftJoin(feeSubelementDs).on("expenseitem", "expenseitem")
                    .select(billAndStdDs.getRowMeta().getFieldNames(), new String[]{"element", "subelement"}).finish();
            // 成本子要素未取到
            ExecuteResult subElementCheckResult = validateSubElement(billAndStdDs, errorInfo);
            if (subElementCheckResult != null) {
                return subElementCheckResult;
            }
            logger.info("成本中心内分配单引入查询结果集耗时：{}ms", (System.currentTimeMillis() - time));
            // 进行数据导入
            try {
                time = System.currentTimeMillis();
                MfgFeeImportService algoxImportService = new MfgFeeImportService();
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("allocDim", importDto.getImportDimSet());
                paramMap.put("eliminPrice", eliminPrice);
                paramMap.put("groupCostAccount", groupCostAccount);
                DynamicObject periodDy = BusinessDataServiceHelper.loadSingle(importDto.getPeriod(), "bd_period");
                paramMap.put("periodDy", periodDy);
                refreshProgress(ResManager.loadKDString("成本中心内分配单引入", "MfgAllocService_12", "macc-pct", new Object[0]), 9, 11, false, progressId);
                // 获取差异的数据，
                DataSet finalDiffDs = compareDiff(billAndStdDs.copy(), importDto);
                // 补充利润中心
                finalDiffDs = addProfitCenter(finalDiffDs, importDto);
                int i = algoxImportService.innerCostCenterBillImport(finalDiffDs, paramMap);
                result.setSuccessQty(i);
                logger.info("成本中心内分配单引入algox处理结果集耗时：{}ms", (System.currentTimeMillis() - time));
            } catch (Exception ex) {
                logger.error("成本中心内引入失败：" + ex.getMessage(), ex);
                result.setErrorNotification(String.format(ResManager.loadKDString("导入失败：%s。", "MfgAllocService_13", "macc-pct", new Object[0]), ex.getMessage()));
            }
        } catch (Exception e) {
            logger.error("成本中心内引入失败：", e);
            result.setErrorNotification(String.format(ResManager.loadKDString("导入失败：%s。", "MfgAllocService_13", "macc-pct", new Object[0]), e.getMessage()));
        } finally {
            SimpleMutexHelper.releaseXMutex("pctcoinnerimport", importDto.getCostaccount() + "pctcoinnerimport");
            refreshProgress(ResManager.loadKDString("成本中心内分配导入完成。", "MfgAllocService_14", "macc-pct", new Object[0]), -1, 0, false, progressId);
        }
        return result;
    }

    /**
     * Only profit-center cost accounts get a pfid column, taken from each distinct cost object
     * above 0. Rows with cost object 0 get null after the left join. Without any cost objects, or
     * for other accounts, the dataset is returned with no pfid column.
     */
    private DataSet addProfitCenter(DataSet resultDs, MfgFeeAllocImportParam importDto) {
        boolean isProfitCenter = ProfitCenterHelper.isProfitCenterCostAccount(importDto.getCostaccount());
        if (isProfitCenter) {
            DataSet cbDs = resultDs.copy().filter("costobject>0").select("costobject").distinct();
            List<Long> cbIds = new ArrayList<>(10);
            for (Row row : cbDs) {
                cbIds.add(row.getLong("costobject"));
            }
            if (!cbIds.isEmpty()) {
                QFilter filter = new QFilter("id", QCP.in, cbIds);
                DataSet cbProfitDs = QueryServiceHelper.queryDataSet("cbQuery", "cad_costobject", "id,profitcenter pfid", filter.toArray(), null);
                resultDs = resultDs.leftJoin(cbProfitDs).on("costobject", "id")
                        .select(resultDs.getRowMeta().getFieldNames(), new String[] {"pfid"}).finish();
            }
        }
        return resultDs;
    }

    /**
     * 获取差异的数据
     *
     * @param billAndStdDs
     * @param importDto
     * @return
     */
    private DataSet compareDiff(DataSet billAndStdDs, MfgFeeAllocImportParam importDto) {
        // Produces only the changes needed to bring within-center bills in line with their
        // sources, matched by source id and cost center. It covers new sources, reversals of bills
        // whose source vanished, amount deltas where the dimensions agree, and
        // reverse-and-recreate where the dimensions differ. Example: a source of 100 against
        // existing lines of 60 and 30 with the same dimensions yields one row of 10; a source of
        // 90 yields nothing.
        String[] selectFieldsArr = billAndStdDs.getRowMeta().getFieldNames();
        // 成本中心内分配单的数据
        DataSet mfgFeeAllocBills = getCoMfgFeeAllocBills(importDto);
        // 源单关联已有分配单，未关联上的为需新建的数据
        DataSet leftDs = billAndStdDs.leftJoin(mfgFeeAllocBills).on("id", "sourceid")
                .on("costcenter", "costcenter").select(selectFieldsArr, new String[]{"sourceid"}).finish();
        // 分配单关联源单，未关联上的为源单缺失的数据
        DataSet rightDs = mfgFeeAllocBills.leftJoin(billAndStdDs).on("sourceid", "id")
                .on("costcenter", "costcenter").select(mfgFeeAllocBills.getRowMeta().getFieldNames(),
                        new String[] {"id as missid", "posttype", "projectcny", "exratetable", "exchdate", "convermethod", "exchrate"}).finish();
        // getImportDim ends with a comma, as built by buildAllocDim, so appending "projectnumber,"
        // and "wbs," keeps a valid field list that can be prefixed to the fixed fields.
        String dimFields = importDto.getImportDim();
        if (!importDto.getImportDim().contains("projectnumber")) {
            dimFields += "projectnumber,";
        }
        if (!importDto.getImportDim().contains("wbs")) {
            dimFields += "wbs,";
        }
        // 分别处理leftDs和rightDs
        DataSet createSourceDs = leftDs.filter("sourceid is null").select(selectFieldsArr);
        // Reversal rows reuse the bill's fields but put its source id in id, keep the bill id as
        // mfgallocid, and negate the amount. For example, a bill of 30 becomes -30.
        String reverseSelectFields = dimFields +
                "id as mfgallocid,sourceid as id,org,costaccount,manuorg,period,costcenter,expenseitem,0 - cototalamount as totalamount,currency," +
                        "srctype as type,posttype,costdriver,element,subelement,projectcny,exratetable,exchdate,convermethod,exchrate";
        DataSet missSourceDs = rightDs.filter("missid is null").select(reverseSelectFields);

        // 取两者都存在的数据，
        DataSet innerDs = billAndStdDs.join(mfgFeeAllocBills, JoinType.INNER).on("id", "sourceid")
                .on("costcenter", "costcenter")
                .select(new String[] {"id as srcid", "posttype", "projectcny", "exratetable", "exchdate", "convermethod", "exchrate"},
                        mfgFeeAllocBills.getRowMeta().getFieldNames()).finish();
        // 根据维度分组，统计费用的总和
        DataSet totalMfgFeeAllocBills = mfgFeeAllocBills.groupBy(new String[]{"sourceid", "org", "costaccount", "manuorg", "period", "costcenter", "subelement", "expenseitem"})
                .sum("cototalamount").finish();
        // 获取一样的数据，内外部组合维度一致，根据差异来导入数据和取反差异的数据
        DataSet sameDimensionDs = billAndStdDs.join(totalMfgFeeAllocBills, JoinType.INNER).on("id", "sourceid")
                .on("org", "org").on("costaccount", "costaccount").on("manuorg", "manuorg")
                .on("period", "period").on("costcenter", "costcenter").on("subelement", "subelement").on("expenseitem", "expenseitem")
                .select(selectFieldsArr, new String[] {"totalamount - cototalamount as diffamount"}).finish();
        // 找出维度不一致的存量分配单数据
        DataSet diffDimensionDs = innerDs.leftJoin(sameDimensionDs).on("srcid", "id").on("costcenter", "costcenter")
                .select(innerDs.getRowMeta().getFieldNames(), new String[]{"id as sameid"}).finish();
        // Existing bills whose source still exists but whose dimension combination no longer
        // matches are reversed in full, and their sources are re-imported through newDimenSionDs.
        diffDimensionDs = diffDimensionDs.filter("sameid is null");
        // 对维度不一致的存量数据做反向
        DataSet reverseDimensionDs = diffDimensionDs.select(reverseSelectFields);
        // 按新维度重新创建的数据
        DataSet newDimenSionDs = billAndStdDs.join(diffDimensionDs, JoinType.INNER).on("id", "sourceid")
                .on("costcenter", "costcenter").select(selectFieldsArr).finish();
        // 取差异，导入源数据的差异
        String selectFields = dimFields +
                "allocdim,id,org,costaccount,manuorg,period,costcenter,expenseitem,diffamount as totalamount,currency,type," +
                        "posttype,costobject,costdriver,element,subelement,projectcny,exratetable,exchdate,convermethod,exchrate";
        // Only non-zero differences are imported; distinct removes repeats created by the join
        // against the per-source totals.
        sameDimensionDs = sameDimensionDs.filter("diffamount != 0").select(selectFields).distinct();
        // 将创建、修改存量金额的数据都union起来
        DataSet tempDs = DataSetUtils.union(sameDimensionDs, createSourceDs);
        DataSet finalDiffDs = DataSetUtils.union(tempDs, newDimenSionDs);

        // 反向数据中没有分配标准的，从原分配单取成本对象
        DataSet reverseDs = missSourceDs.union(reverseDimensionDs).addNullField("allocdim");
        boolean hasDirectAllocData = false;
        // Reversal rows without a cost driver take their cost object from the existing bill's
        // entries; otherwise a null costobject column is added. This keeps the column set the same
        // in both cases.
        DataSet emptyCostDriverDs = reverseDs.copy().filter("costdriver is null or costdriver = 0");
        if (!emptyCostDriverDs.isEmpty()) {
            Set<Long> mfgAllocIds = new HashSet<>(16);
            while (emptyCostDriverDs.hasNext()) {
                mfgAllocIds.add(emptyCostDriverDs.next().getLong("mfgallocid"));
            }
            if (!CadEmptyUtils.isEmpty(mfgAllocIds)) {
                QFilter qFilter = new QFilter("id", QCP.in, mfgAllocIds);
                DataSet reverseAllocBills = QueryServiceHelper.queryDataSet("getReverseAllocBills", "pct_costcenterinalloc",
                        "id,entryentity.costobject costobject", qFilter.toArray(), null);
                reverseDs = reverseDs.leftJoin(reverseAllocBills).on("mfgallocid", "id")
                        .select(emptyCostDriverDs.getRowMeta().getFieldNames(), new String[] {"costobject"}).finish();
                hasDirectAllocData = true;
            }
        }
        // 如果没有直接分配的数据则补充成本对象字段
        if (!hasDirectAllocData) {
            reverseDs = reverseDs.addNullField(new String[] {"costobject"});
        }
        finalDiffDs = DataSetUtils.union(finalDiffDs, reverseDs);
        return finalDiffDs;
    }

    /**
     * 根据导入参数过滤出成本中心内分配单数据
     *
     * @param importDto
     * @return
     */
    private DataSet getCoMfgFeeAllocBills(MfgFeeAllocImportParam importDto) {
        // Renames the bill fields to the source names (benefcostcenter to costcenter,
        // allocexpenseitem to expenseitem, amount to cototalamount, expbillid to sourceid) so that
        // compareDiff can join on them directly. Entry fields give one row per entry.
        String algoKey = ALGO_KEY_CLASS_NAME + ".getMfgFeeAllocBills()";
        QFilter filter = getImportParamFilter(importDto, "benefcostcenter", true);
        String dimFields = "profitcenter,entryentity.projectnumber projectnumber,entryentity.wbs wbs,";
        DataSet mfgFeeAllocBills = QueryServiceHelper.queryDataSet(algoKey, "pct_costcenterinalloc",
                dimFields + "id,org,costaccount,manuorg,period,benefcostcenter as costcenter,element,subelement,allocexpenseitem as expenseitem,amount as cototalamount,srctype,"
                        + "expbillid as sourceid,currency,costdriver", filter.toArray(), null);
        return mfgFeeAllocBills;
    }

    /**
     * Collects each distinct expense item lacking a sub-element, adds one message per item to
     * errorInfo, and returns one summary naming all items. For example, two items give "【A】,【B】"
     * after the trailing comma is cut. Callers only pass a non-empty dataset.
     */
    private String getFeeTip(DataSet costdriverNullDs, Set<String> errorInfo) {
        String tips = ResManager.loadKDString("导入失败，%s没有在成本子要素与费用项目关系表维护对应的成本子要素。", "MfgAllocService_21", "macc-pct",
                new Object[0]);
        StringBuilder sb = new StringBuilder();
        Set<Long> expenseitemSet = new HashSet<>(16);
        while (costdriverNullDs.hasNext()) {
            Row row = costdriverNullDs.next();
            expenseitemSet.add(row.getLong("expenseitem"));
        }
        Map<Long, String> experMap = getFeeMap(expenseitemSet);
        for (Long expenseitem : expenseitemSet) {
            errorInfo.add(String.format(tips, experMap.get(expenseitem)));
            sb.append("【").append(experMap.get(expenseitem)).append("】").append(",");
        }
        return String.format(tips, sb.toString().substring(0, sb.length() - 1));
    }

    /**
     * 获取费用项目的成本要素信息
     *
     * @param orgId
     * @param appnum
     * @return
     */
    private DataSet getFeeAndSubElementDs(Long orgId, String appnum) {
        // Reads the expense item to element and sub-element mapping for one org and app; the cost
        // account and period are not filtered.
        QFilter filter = new QFilter("org", QCP.equals, orgId);
        filter.and("appnum", QCP.equals, appnum);
        return QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + "#getFeeAndSubElementDs", "cad_subelementexpense",
                "element,subelement,expenseitem", filter.toArray(), null);
    }

    /**
     * 匹配标准数据
     * 1.根据成本中心查询标准，如果成本中心存在标准 则按照成本中心过滤出数据
     * 2.如果成本中心不存在标准 则没有成本中心字段的标准
     *
     * @param ds
     * @param importDto
     * @return
     */
    private DataSet costcenterMatchStd(DataSet ds, MfgFeeAllocImportParam importDto) {
        // Rows whose cost center has its own standards join those standards on cost center and
        // expense item. All other rows join the org-level standards, which have costcenter 0, on
        // expense item only. Unmatched rows keep a null costdriver, which validateStdNotNull
        // reports.
        DataSet stdDs = getMfgAllocInnerStd(importDto.getOrg(), importDto.getCostaccount(), importDto.getImportCostCenterIds(),
                importDto.getAppnum(), importDto.getPeriod());
        DataSet stdNotCostcenterDs = stdDs.copy().filter("costcenter=0");
        DataSet stdCostcenterDs = stdDs.filter("costcenter>0");
        Set<Long> costcenterIds = new HashSet<>(16);
        DataSet dsCopyDs = ds.copy();
        while (dsCopyDs.hasNext()) {
            costcenterIds.add(dsCopyDs.next().getLong("costcenter"));
        }
        Set<Long> setStdCostcenterIds = new HashSet<>();
        DataSet stdCostcenterCopyDs = stdCostcenterDs.copy();
        while (stdCostcenterCopyDs.hasNext()) {
            Long costcneterId = stdCostcenterCopyDs.next().getLong("costcenter");
            if (costcenterIds.contains(costcneterId)) {
                setStdCostcenterIds.add(costcneterId);
            }
        }
        List<String> leftFields =
                Lists.newArrayList("id", "billno", "org", "costaccount", "manuorg", "period", "costcenter", "expenseitem", "totalamount", "currency", "amtprecision",
                        "type", "posttype", "costobject", "projectcny", "exratetable", "exchdate", "convermethod", "exchrate");
        // The import dimensions plus projectnumber and wbs are carried through so that compareDiff
        // and the importer receive them.
        leftFields.addAll(importDto.getImportDimSet());
        if (!importDto.getImportDimSet().contains("projectnumber")) {
            leftFields.add("projectnumber");
        }
        if (!importDto.getImportDimSet().contains("wbs")) {
            leftFields.add("wbs");
        }
        // The standard's expense item is renamed to expenseitemstd to avoid clashing with the
        // bill's expenseitem.
        List<String> rightFields = Lists.newArrayList("expenseitem expenseitemstd", "costdriver", "costdriverstatus", "costdriverenable", "isrelatedwork", "unit", "allocdim");
        if (!setStdCostcenterIds.isEmpty()) {
            String ids = getIdWithSplitStr(setStdCostcenterIds);
            // The id list is spliced into a filter expression, for example {5, 7} gives
            // "costcenter in(5,7)". The ids are numeric Longs.
            DataSet hasStdDs = ds.copy().filter(String.format("costcenter in(%s)", ids));
            DataSet notStdDs = ds.filter(String.format("costcenter not in(%s)", ids));
            hasStdDs =
                    hasStdDs.leftJoin(stdCostcenterDs).on("costcenter", "costcenter").on("expenseitem", "expenseitem")
                    .select(leftFields.toArray(new String[0]), rightFields.toArray(new String[0])).finish();
            // When every row's cost center has its own standards, no org-level join or union is
            // needed.
            if (notStdDs.isEmpty()) {
                return hasStdDs;
            }
            notStdDs =
                    notStdDs.leftJoin(stdNotCostcenterDs).on("expenseitem", "expenseitem")
                    .select(leftFields.toArray(new String[0]), rightFields.toArray(new String[0])).finish();
            return hasStdDs.union(notStdDs);
        } else {
            return ds.leftJoin(stdNotCostcenterDs).on("expenseitem", "expenseitem")
                    .select(leftFields.toArray(new String[0]), rightFields.toArray(new String[0])).finish();
        }
    }

    /**
     * Joins the ids with commas and drops the trailing one, for example [5, 7] gives "5,7". It is
     * only called with a non-empty set.
     */
    private String getIdWithSplitStr(Collection<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            sb.append(id).append(",");
        }
        return sb.toString().substring(0, sb.length() - 1);
    }

    /**
     * For each import dimension outside SYS_ALLOC_DIM, checks that the field exists on the fee
     * collection bill and the within-center bill. The cost object check applies only to dimensions
     * that are also allocation dimensions. It returns null when nothing was added to errorInfo, so
     * the caller can go on.
     */
    private ExecuteResult validateAllocDim(MfgFeeAllocImportParam importDto, Set<String> errorInfo) {
        // 校验维度字段在相关单据上是否存在
        Map<String, String> comboNameMap = new HashMap<>(4);
        MainEntityType costObjectEntityType = EntityMetadataCache.getDataEntityType("cad_costobject");
        MainEntityType mfgFeeBillEntityType = EntityMetadataCache.getDataEntityType("pct_mfgfee");
        MainEntityType coEntityType = EntityMetadataCache.getDataEntityType("pct_costcenterinalloc");
        StringBuilder tipSb = new StringBuilder();
        for (String allocDim : importDto.getImportDimSet()) {
            String allocDimShowName = getComboName(comboNameMap, allocDim);
            if (!SYS_ALLOC_DIM.contains(allocDim)) {
                if (costObjectEntityType.findProperty(allocDim) == null && importDto.getAllocDimSet().contains(allocDim)) {
                    String errorTip = String.format(
                            ResManager.loadKDString("成本核算对象单据未增加标识为%1$s的%2$s维度字段，成本中心内分配标准分配维度不允许设置%3$s维度。",
                                    "MfgAllocService_15", "macc-pct", new Object[0]),
                            allocDim, allocDimShowName, allocDimShowName);
                    errorInfo.add(errorTip);
                    tipSb.append(errorTip);
                }
                if (mfgFeeBillEntityType.findProperty(allocDim) == null) {
                    String errorTip = String.format(
                            ResManager.loadKDString("项目费用归集单据未增加标识为%1$s的%2$s维度字段，成本中心间费用分配标准分配维度或维度值同步不允许设置%3$s维度。",
                                    "MfgAllocService_16", "macc-pct", new Object[0]),
                            allocDim, allocDimShowName, allocDimShowName);
                    errorInfo.add(errorTip);
                    tipSb.append(errorTip);
                }
                if (coEntityType.findProperty(allocDim) == null) {
                    String errorTip = String.format(
                            ResManager.loadKDString("成本中心内费用分配单据未增加标识为%1$s的%2$s维度字段，成本中心间费用分配标准分配维度或维度值同步不允许设置%3$s维度。",
                                    "MfgAllocService_17", "macc-pct", new Object[0]),
                            allocDim, allocDimShowName, allocDimShowName);
                    errorInfo.add(errorTip);
                    tipSb.append(errorTip);
                }
            }
        }
        if (!CadEmptyUtils.isEmpty(errorInfo)) {
            ExecuteResult result = new ExecuteResult();
            result.setErrorInfo(errorInfo);
            result.setErrorNotification(tipSb.toString());
            return result;
        }
        return null;
    }

    /**
     * 校验分配标准是否重复
     *
     * @param importDto
     * @param entity
     * @param errorInfo
     * @return
     */
    private ExecuteResult validateMulStandard(MfgFeeAllocImportParam importDto, String entity, Set<String> errorInfo) {
        // The standard type follows the entity: sca_overheadallotcost checks BASIXPROD standards,
        // and anything else checks NONPROD ones. It returns null when no cost center has more than
        // one; otherwise it returns one message per cost center number and name, joined by CRLF.
        DataSet isMulStandDs =
                getMulStandOnCostCenter(importDto.getAppnum(), importDto.getOrg(), importDto.getCostaccount(),
                        "sca_overheadallotcost".equals(entity) ? MfgFeeAllocTypeEnum.BASIXPROD.getValue() : MfgFeeAllocTypeEnum.NONPROD.getValue(),
                        importDto.getImportCostCenterIds(), entity, importDto.getPeriod());
        if (isMulStandDs.isEmpty()) {
            return null;
        }
        String tips = ResManager.loadKDString("导入失败，“%1$s/%2$s”维护了多个分配标准。", "MfgAllocService_18", "macc-pct", new Object[0]);
        StringBuilder sb = new StringBuilder();
        Set<Long> costCenterIds = new HashSet<>(16);
        for (Row row : isMulStandDs) {
            costCenterIds.add(row.getLong("costcenter"));
        }
        QFilter filter = new QFilter("id", "in", costCenterIds);
        try (DataSet costcenterDs = QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getCostCenterDs()", "bos_costcenter", "id,number,name", filter.toArray(), null)) {
            for (Row row : costcenterDs) {
                errorInfo.add(String.format(tips, row.getString("number"), row.getString("name")));
                sb.append(String.format(tips, row.getString("number"), row.getString("name"))).append("\r\n");
            }
        }

        ExecuteResult result = new ExecuteResult();
        result.setErrorInfo(errorInfo);
        result.setErrorNotification(sb.toString());
        return result;
    }

    /**
     * Only rows with no cost driver and no cost object are errors; rows carrying a cost object
     * pass without a standard. Each is joined to the within-center standards by cost center. A
     * flag of 1 reports a missing sub-element mapping, and any other value reports a missing
     * standard. The messages are combined, sub-element first.
     */
    private ExecuteResult validateStdNotNull(MfgFeeAllocImportParam importDto, DataSet billAndStdDs, Set<String> errorInfo) {
        DataSet costdriverNullDs = billAndStdDs.copy().filter("costdriver is null and costobject=0");
        if (costdriverNullDs.isEmpty()) {
            return null;
        }
        DataSet innerStdDs = getMfgAllocInnerStd(importDto.getOrg(), importDto.getCostaccount(), importDto.getImportCostCenterIds(),importDto.getAppnum(), importDto.getPeriod());
        DataSet costDriverNullFlagDs =
                costdriverNullDs.leftJoin(innerStdDs).on("costcenter", "costcenter")
                        .select(new String[] {"id", "billno", "org", "costaccount", "manuorg", "period", "costcenter", "expenseitem"}, new String[] {"flag"}).finish();
        DataSet subElementDriverNullDs = costDriverNullFlagDs.filter("flag == 1");
        DataSet expenseDriverNullDs = costDriverNullFlagDs.filter("flag != 1");
        StringBuilder errorMsgSb = new StringBuilder();
        String subElementMsg = "", expenseMsg = "";
        if (!subElementDriverNullDs.isEmpty()) {
            String tips = ResManager.loadKDString("导入失败，“%1$s”下“%2$s”没有在成本子要素与费用项目关系表维护对应的成本子要素。", "MfgAllocService_19", "macc-pct",
                    new Object[0]);
            subElementMsg = getCostcenterFeeTip(subElementDriverNullDs, tips, errorInfo);
        }
        if (!expenseDriverNullDs.isEmpty()) {
            String tips = ResManager.loadKDString("“%1$s”下“%2$s”未维护分配标准，请检查成本中心内分配标准。", "MfgAllocService_20", "macc-pct",
                    new Object[0]);
            expenseMsg = getCostcenterFeeTip(expenseDriverNullDs, tips, errorInfo);
        }
        if (subElementMsg.isEmpty()) {
            errorMsgSb.append(expenseMsg);
        } else {
            errorMsgSb.append(subElementMsg).append("\n")
                    .append(expenseMsg);
        }
        // The caller returns this result straight away, so the matched dataset is closed here.
        billAndStdDs.close();
        ExecuteResult result = new ExecuteResult();
        result.setErrorInfo(errorInfo);
        result.setErrorNotification(errorMsgSb.toString());
        return result;
    }

    private ExecuteResult validateSubElement(DataSet billAndStdDs, Set<String> errorInfo) {
        // A null or zero sub-element after the mapping join means the expense item has no mapping;
        // getFeeTip names each such item.
        DataSet elementNullDs = billAndStdDs.copy().filter("subelement is null or subelement=0");
        if (elementNullDs.isEmpty()) {
            return null;
        }
        String errorMsg = getFeeTip(elementNullDs, errorInfo);
        billAndStdDs.close();
        ExecuteResult result = new ExecuteResult();
        result.setErrorInfo(errorInfo);
        result.setErrorNotification(errorMsg);
        return result;
    }

    /**
     * Sources for the within-center import are fee collection bills not yet pulled into a
     * between-center bill, plus between-center rows with allocstatus '2'. Every between-center
     * bill in scope, whatever its status, adds its srcbill ids to the exclusion list.
     */
    public DataSet getCcInnerSrcBills(MfgFeeAllocImportParam importDto, Set<Long> costcenterIds) {
        // 本期已引入过的数据，后续过滤
        QFilter ccfilter = getImportParamFilter(importDto, "costcenter", true);
        List<Long> usedSrcBillIds = new ArrayList<>();
        // 构建选择字段：引入维度加上缺少的固定维度
        String dimFields = "";
        // The import dimensions come first, then any of profitcenter, wbs and projectnumber they
        // lack. The result ends with a comma so that it can prefix the fixed field list.
        if (!importDto.getImportDim().contains("profitcenter")) {
            dimFields += "profitcenter,";
        }
        if (!importDto.getImportDim().contains("wbs")) {
            dimFields += "wbs,";
        }
        if (!importDto.getImportDim().contains("projectnumber")) {
            dimFields += "projectnumber,";
        }
        dimFields = importDto.getImportDim() + dimFields;
        DataSet ccDataSet = null;
        try (DataSet usedDs = QueryServiceHelper.queryDataSet("getCcInnerSrcBills", "pct_costcenteralloc",
                dimFields + "id,billno,org,costaccount,manuorg,period,entryentity.benefcostcenter costcenter,expenseitem,entryentity.allocamt as totalamount," +
                        "currency,currency.amtprecision amtprecision,'B' type,exchdate,allocstatus,posttype,srcbillentry.srcbill srcbill", new QFilter[]{ccfilter}, null)) {
            // The copy is taken before the loop because iterating usedDs consumes it, and the copy
            // is still needed for the grouped rows.
            DataSet usedDsCopy = usedDs.copy();
            while (usedDs.hasNext()) {
                Row row = usedDs.next();
                long srcBillId = row.getLong("srcbill");
                if (srcBillId != 0L) {
                    usedSrcBillIds.add(srcBillId);
                }
            }
            // 分组字段：固定字段加维度字段
            String[] dimFieldArr = dimFields.isEmpty() ? new String[0] : Arrays.stream(dimFields.split(","))
                    .map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
            // Grouping on every selected field, with no aggregate, collapses the repeated rows
            // produced by the srcbillentry join, so each bill entry appears once.
            List<String> fixedGroupFields = Arrays.asList("id", "billno", "org", "costaccount", "manuorg", "period", "costcenter", "expenseitem",
                    "totalamount", "currency", "amtprecision", "type", "profitcenter", "exchdate", "posttype");
            List<String> groupFields = new ArrayList<>(fixedGroupFields);
            for (String dim : dimFieldArr) {
                if (!groupFields.contains(dim)) {
                    groupFields.add(dim);
                }
            }

            // Constant columns (0L cost object, 0L project currency, 0L exchange-rate table, blank
            // conversion method, rate 0.0) give these rows the same columns as the fee bill query,
            // so that the union at the end lines up. Type 'B' marks them against the 'A' of fee
            // rows.
            String selectFields = dimFields + "id,billno,org,costaccount,manuorg,period,costcenter,0L as costobject,expenseitem,totalamount,currency,"
                    + "amtprecision,type,posttype,0L as projectcny,0L as exratetable,exchdate,"
                    + "'' as convermethod,0.0 as exchrate";
            ccDataSet =
                    usedDsCopy.filter("allocstatus = '2'").groupBy(groupFields.toArray(new String[0])).finish().select(selectFields);
        }

        DataSet mfgfeebillList = getMfgCollocBills(importDto, costcenterIds, usedSrcBillIds);
        if (ccDataSet != null) {
            mfgfeebillList = mfgfeebillList.union(ccDataSet);
        }
        return mfgfeebillList;
    }

    /**
     * 获取成本中心间费用分配引入的源单id集合
     *
     * @param importDto
     * @param btwCostcenterIds 间分配标准中的成本中心
     * @return
     */
    public DataSet getCcSrcBills(MfgFeeAllocImportParam importDto, Set<Long> btwCostcenterIds) {
        // 本期已引入过的数据，后续需过滤
        QFilter ccfilter = getImportParamFilter(importDto, "benefcostcenter", true);
        List<Long> usedSrcBillIds = new ArrayList<>();
        try (DataSet usedDs = QueryServiceHelper.queryDataSet("getCcSrcBills", "pct_costcenterinalloc", "expbillid", new QFilter[]{ccfilter}, null)) {
            while (usedDs.hasNext()) {
                Row row = usedDs.next();
                long srcBillId = row.getLong("expbillid");
                if (srcBillId != 0L) {
                    usedSrcBillIds.add(srcBillId);
                }
            }
        }
        return getMfgCollocBills(importDto, btwCostcenterIds, usedSrcBillIds);
    }

    /**
     * Same outline as the within-center import but shorter. It has no diff against existing bills
     * and no sub-element or profit-center step, and it joins standards on cost center, expense
     * item and manuorg. The finally block always releases the "pctcobetweenimport" key for the
     * cost account and completes the progress.
     */
    public ExecuteResult feeAllocBetweenCostCenterImport(MfgFeeAllocImportParam importDto, String progressId) {
        logger.info("成本中心间费用分配-引入单据：{}", importDto);
        ExecuteResult result = new ExecuteResult();
        try {
            Set<String> errorInfo = new HashSet<>(16);
            // 构造维度信息
            Map<String, String> comboNameMap = new HashMap<>(4);
            MainEntityType mfgFeeBillEntityType = EntityMetadataCache.getDataEntityType("pct_mfgfee");
            MainEntityType betweenEntityType = EntityMetadataCache.getDataEntityType("pct_costcenteralloc");
            buildAllocDim(importDto);
            StringBuilder tipSb = new StringBuilder();
            for (String allocDim : importDto.getImportDimSet()) {
                if (!SYS_ALLOC_DIM.contains(allocDim)) {
                    String allocDimShowName = getComboName(comboNameMap, allocDim);
                    if (mfgFeeBillEntityType.findProperty(allocDim) == null) {
                        String errorTip = String.format(ResManager.loadKDString("项目费用归集单据未增加标识为%1$s的%2$s维度字段，成本中心间费用分配标准分配维度或维度値同步不允许设置%3$s维度。",
                                "MfgAllocService_22", "macc-pct", new Object[0]), allocDim, allocDimShowName, allocDimShowName);
                        errorInfo.add(errorTip);
                        tipSb.append(errorTip);
                    }
                    if (betweenEntityType.findProperty(allocDim) == null) {
                        String errorTip = String.format(ResManager.loadKDString("成本中心间费用分配单据未增加标识为%1$s的%2$s维度字段，成本中心间费用分配标准分配维度或维度値同步不允许设置%3$s维度。",
                                "MfgAllocService_23", "macc-pct", new Object[0]), allocDim, allocDimShowName, allocDimShowName);
                        errorInfo.add(errorTip);
                        tipSb.append(errorTip);
                    }
                }
            }
            if (!CadEmptyUtils.isEmpty(errorInfo)) {
                result.setErrorInfo(errorInfo);
                result.setErrorNotification(tipSb.toString());
                return result;
            }
            refreshProgress(ResManager.loadKDString("获取项目费用归集单数据", "MfgAllocService_24", "macc-pct", new Object[0]), 3, 7, false, progressId);
            // 从间分配标准收集成本中心
            DataSet allocStdDs = getMfgAllocStd(importDto.getOrg(), MfgFeeAllocTypeEnum.NONPROD.getValue(), importDto.getAppnum(), importDto.getPeriod(),
                    importDto.getCostaccount());
            // 收集分配标准中的成本中心
            DataSet stdCostcenterDs = allocStdDs.copy().filter("costcenter>0");
            Set<Long> btwCostcenterIds = new HashSet<>(10);
            while (stdCostcenterDs.hasNext()) {
                Long costcneterId = stdCostcenterDs.next().getLong("costcenter");
                btwCostcenterIds.add(costcneterId);
            }
            DataSet ds = getCcSrcBills(importDto, btwCostcenterIds);
            // 是否启用公共费用消价
            Boolean eliminPrice = GroupCostHelper.isEliminPrice(importDto.getCostaccount());
            // 是否集团成本账簿
            Boolean groupCostAccount = GroupCostHelper.isGroupCostAccount(importDto.getCostaccount());
            // Like the within-center import, this runs before the empty check, so it applies even
            // when there are no source rows.
            updateGroupOrCrop("pct_costcenteralloc", importDto.getOrg(), importDto.getCostaccount(), importDto.getPeriod(), eliminPrice, groupCostAccount);
            if (ds == null || ds.isEmpty()) {
                return result;
            }
            ExecuteResult mulStdCheckResult = validateMulStandard(importDto, "sca_mfgfeeallocstdnew", errorInfo);
            if (mulStdCheckResult != null) {
                return mulStdCheckResult;
            }
            refreshProgress(ResManager.loadKDString("匹配成本中心间费用分配标准", "MfgAllocService_35", "macc-pct", new Object[0]), 5, 7, false, progressId);
            DataSet billAndStdDs =
                    ds.leftJoin(allocStdDs).on("costcenter", "costcenter").on("expenseitem", "expenseitem").on(
                            "manuorg", "manuorg").select(ds.getRowMeta().getFieldNames(),
                            new String[]{"expenseitem expenseitemstd", "costdriver", "isrelatedwork", "costdriverstatus", "costdriverenable", "unit", "allocdim"}).finish();
            DataSet costdriverNotEnableDs = billAndStdDs.copy().filter("costdriverenable = '0' or costdriverstatus in('A','B')");
            if (!costdriverNotEnableDs.isEmpty()) {
                String tips = ResManager.loadKDString("导入失败，“%1$s”下%2$s需要重新维护对应的分配标准。", "MfgAllocService_25", "macc-pct",
                        new Object[0]);
                String errorMsg = getCostcenterFeeTip(costdriverNotEnableDs, tips, errorInfo);
                result.setErrorInfo(errorInfo);
                result.setErrorNotification(errorMsg);
                billAndStdDs.close();
                return result;
            }
            // Guards the case where no rows remain after the join, so the importer is never called
            // with nothing to write.
            if (billAndStdDs.isEmpty()) {
                return result;
            }
            // 进行数据导入
            try {
                long time = System.currentTimeMillis();
                MfgFeeImportService algoxImportService = new MfgFeeImportService();
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("allocDim", importDto.getImportDimSet());
                paramMap.put("eliminPrice", eliminPrice);
                paramMap.put("groupCostAccount", groupCostAccount);
                DynamicObject periodDy = BusinessDataServiceHelper.loadSingle(importDto.getPeriod(), "bd_period");
                paramMap.put("periodDy", periodDy);
                refreshProgress(ResManager.loadKDString("成本中心间费用分配单引入", "MfgAllocService_36", "macc-pct", new Object[0]), 6, 7, false, progressId);
                int i = algoxImportService.betweenCostCenterBillImport(billAndStdDs, paramMap);
                result.setSuccessQty(i);
                logger.info("成本中心间费用分配单引入algox处理结果集耗时：{}ms", (System.currentTimeMillis() - time));
            } catch (Exception ex) {
                logger.error("成本中心间引入失败：" + ex.getMessage(), ex);
                result.setErrorNotification(String.format(ResManager.loadKDString("导入失败：%s。", "MfgAllocService_13", "macc-pct", new Object[0]), ex.getMessage()));
            }
        } catch (Exception e) {
            logger.error("成本中心间引入失败：", e);
            result.setErrorNotification(String.format(ResManager.loadKDString("导入失败：%s。", "MfgAllocService_13", "macc-pct", new Object[0]), e.getMessage()));
        } finally {
            SimpleMutexHelper.releaseXMutex("pctcobetweenimport", importDto.getCostaccount() + "pctcobetweenimport");
            refreshProgress(ResManager.loadKDString("成本中心间费用分配导入完成。", "MfgAllocService_37", "macc-pct", new Object[0]), -1, 0, false,
                    progressId);
        }
        return result;
    }

    /**
     * Reads only REAL fee collection rows, minus notIds. The within-center import takes rows whose
     * cost center has no between-center standard or which carry a cost object; the between-center
     * import takes the opposite set. For example, a row of center 5 (in the standards) with cost
     * object 0 goes between, and with cost object 9 goes within. Other entity types get no
     * partition filter.
     */
    public DataSet getMfgCollocBills(MfgFeeAllocImportParam importDto, Set<Long> costcenterIds, List<Long> notIds) {
        // 选择字段：引入维度加上缺少的固定维度
        String dimFields = "";
        if (!importDto.getImportDim().contains("profitcenter")) {
            dimFields += "profitcenter,";
        }
        if (!importDto.getImportDim().contains("wbs")) {
            dimFields += "wbs,";
        }
        if (!importDto.getImportDim().contains("projectnumber")) {
            dimFields += "projectnumber,";
        }
        dimFields = importDto.getImportDim() + dimFields;
        QFilter filter = getImportParamFilter(importDto, "costcenter", true);
        filter.and("posttype", QCP.equals, "REAL");
        if (!notIds.isEmpty()) {
            filter.and("id", QCP.not_in, notIds);
        }

        // 如果是内分配的引入逻辑，则过滤 成本中心不在分配标准内，或者是成本对象
        if ("pct_costcenterinalloc".equals(importDto.getEntityType())) {
            QFilter costCenterFilter = new QFilter("costcenter", QCP.not_in, costcenterIds);
            QFilter costObjectFilter = new QFilter("costobject", QCP.not_equals, 0L);
            costCenterFilter.or(costObjectFilter);
            filter.and(costCenterFilter);
        }
        // 如果是间分配的引入逻辑，则过滤 成本中心在分配标准内 并且不是成本对象
        else if ("pct_costcenteralloc".equals(importDto.getEntityType())) {
            QFilter costCenterFilter = new QFilter("costcenter", QCP.in, costcenterIds);
            costCenterFilter.and(new QFilter("costobject", QCP.equals, 0L));
            filter.and(costCenterFilter);
        }
        DataSet mfgfeebillList = QueryServiceHelper.queryDataSet("getMfgCollocBills", "pct_mfgfee",
                dimFields + "id,billno,org,costaccount,manuorg,period,costcenter,costobject,expenseitem,totalamount,currency,currency.amtprecision amtprecision," +
                        "'A' type,posttype,projectcny,exratetable,exchdate,convermethod,exchrate", filter.toArray(), null);
        return mfgfeebillList;
    }

    /**
     * 从分配标准收集分配维度和引入维度，写回导入参数
     */
    public void buildAllocDim(MfgFeeAllocImportParam importParam) {
        QFilter filter = new QFilter("org", QCP.equals, importParam.getOrg());
        QFilter costAccountFilter = new QFilter("costaccount", QCP.in, Lists.newArrayList(0L, importParam.getCostaccount()));
        costAccountFilter.or(new QFilter("costaccount", QCP.is_null, null));
        filter.and(costAccountFilter);
        filter.and("appnum", QCP.equals, importParam.getAppnum());
        filter.and("billstatus", QCP.equals, "C");
        QFilter costCenterFilter = null;
        // 按取数范围过滤
        Set<Long> costCenterIds = importParam.getImportCostCenterIds();
        // With an import scope, standards qualify when they name one of the cost centers directly
        // or name an audited, enabled cost-center group that contains one.
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            costCenterFilter = new QFilter("costcenter", QCP.in, costCenterIds);
            QFilter groupCostCenterFilter =
                    new QFilter("entryentity.costcenter.id", QCP.in, costCenterIds).and("status", QCP.equals, "C").and("enable", QCP.equals, true);
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("cad_costcentergroup", "id", groupCostCenterFilter.toArray());
            if (!CadEmptyUtils.isEmpty(dynamicObjectCollection)) {
                List<Long> costCenterGroups = dynamicObjectCollection.stream().map(g -> g.getLong("id")).collect(Collectors.toList());
                costCenterFilter.or(new QFilter("costcentergroup", QCP.in, costCenterGroups));
            }
        }
        // Within-center imports read sca_overheadallotcost standards; every other entity type
        // reads sca_mfgfeeallocstdnew.
        String allocDimEntity = "pct_costcenterinalloc".equals(importParam.getEntityType()) ? "sca_overheadallotcost" : "sca_mfgfeeallocstdnew";
        DataSet allocStdDs = QueryServiceHelper.queryDataSet("getCostCenterAllocDim", allocDimEntity, "allocdim,importdim", new QFilter[]{filter, costCenterFilter}, null);
        Set<String> allocDimSet = new HashSet<>(6);
        Set<String> importDimSet = new HashSet<>(6);
        allocStdDs.forEach(s -> {
            String allocDim = s.getString("allocdim");
            addDim(allocDim, allocDimSet);
            String importDim = s.getString("importdim");
            addDim(importDim, importDimSet);
        });
        // Actual-manufacturing imports always carry profitcenter as an import dimension.
        if (importParam.isActMfg()) {
            importDimSet.add("profitcenter");
        }

        // Allocation dimensions are always imported too, so importDimSet is a superset of
        // allocDimSet.
        importDimSet.addAll(allocDimSet);
        importParam.setAllocDimSet(allocDimSet);
        importParam.setImportDimSet(importDimSet);
        StringBuilder sb = new StringBuilder();
        // Each name is followed by a comma, for example {wbs} gives "wbs,". An empty set gives an
        // empty string, so callers can prefix the result directly to fixed field lists. Order
        // follows HashSet iteration.
        allocDimSet.forEach(s -> sb.append(s).append(","));
        importParam.setAllocDim(sb.toString());
        sb.delete(0, sb.length());
        importDimSet.forEach(s -> sb.append(s).append(","));
        importParam.setImportDim(sb.toString());
    }

    /**
     * Names are resolved from the allocdim and importdim combo items of sca_overheadallotcost.
     * Items are cached as they are scanned until the match, so later items stay uncached until
     * another lookup needs them. With no match, an empty name is returned and not cached.
     */
    public String getComboName(Map<String, String> comboNameMap, String allocDim) {
        if (comboNameMap.containsKey(allocDim)) {
            return comboNameMap.get(allocDim);
        }
        MainEntityType allocStdEntityType = EntityMetadataCache.getDataEntityType("sca_overheadallotcost");
        IDataEntityProperty allocDimProperty = allocStdEntityType.findProperty("allocdim");
        List<ValueMapItem> comboItems = new ArrayList<>();
        if (allocDimProperty != null) {
            comboItems.addAll(((MulComboProp) allocDimProperty).getComboItems());
        }
        allocDimProperty = allocStdEntityType.findProperty("importdim");
        if (allocDimProperty != null) {
            comboItems.addAll(((MulComboProp) allocDimProperty).getComboItems());
        }
        String comboName = "";
        for (ValueMapItem combo : comboItems) {
            comboNameMap.put(combo.getValue(), combo.getName().getLocaleValue());
            if (combo.getValue().equals(allocDim)) {
                comboName = combo.getName().getLocaleValue();
                break;
            }
        }
        return comboName;
    }

    /**
     * Splits a comma-separated dimension string, trims each part and skips blank parts. Null or
     * empty input adds nothing.
     */
    private void addDim(String allocDim, Set<String> allocDimSet) {
        if (CadEmptyUtils.isEmpty(allocDim)) {
            return;
        }
        String[] split = allocDim.split(",");
        for (String arr : split) {
            if (org.apache.commons.lang3.StringUtils.isNotBlank(arr)) {
                allocDimSet.add(arr.trim());
            }
        }
    }

    /**
     * Does nothing when no progress entry exists for progressId. With isAddNum, nowComplete is
     * added to the stored count; otherwise it replaces it. total is stored only when CadEmptyUtils
     * does not call it empty. Passing -1 sets complete equal to total, which shows the task as
     * finished.
     */
    protected static void refreshProgress(String opContent, int nowComplete, int total, Boolean isAddNum, String progressId) {
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);
        if (isAddNum) {
            Integer complete = paramDto.getComplete();
            paramDto.setComplete(complete + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }
        if (!CadEmptyUtils.isEmpty(total)) {
            paramDto.setTotal(total);
        }
        paramDto.setUnit(ResManager.loadKDString("步", "MfgAllocService_29", "macc-pct", new Object[0]));
        paramDto.setDurationTimes(0);
        // -1 表示已完成
        if (nowComplete == -1) {
            paramDto.setComplete(paramDto.getTotal());
        }
        ProgressHelper.setProgressParam(progressId, paramDto);
    }

    /**
     * 取出成本中心内费用分配单字段
     *
     * @param ids
     * @return
     */
    public DynamicObjectCollection getInnerCostcenterBill(List<Long> ids) {
        // Unlike getBetweenCostcenterBill there is no ordering, so doAlloc takes org, cost account
        // and period from whichever validated bill comes first.
        QFilter filter = new QFilter("id", "in", ids);
        String absorbSelectFields = "id,billno,org,costaccount,manuorg,period,allocstatus,directalloc";
        DynamicObjectCollection sourceBills =
                QueryServiceHelper.query("pct_costcenterinalloc", absorbSelectFields, filter.toArray());
        return sourceBills;
    }

    /**
     * Passes an empty status, so bills in any allocation status count.
     */
    public boolean isBillHasData(MfgFeeAllocImportParam importDto, String entityName) {
        return isBillHasData(importDto, entityName, "");
    }

    /**
     * 判断单据是否已有数据
     *
     * @param importDto
     * @param entityName
     * @return
     */
    public boolean isBillHasData(MfgFeeAllocImportParam importDto, String entityName, String allocStatus) {
        // Same conditions as isBillHasDataFilterByCostCenter but without the import cost-center
        // scope.
        QFilter filter = new QFilter("org", QCP.equals, importDto.getOrg());
        filter.and("costaccount", QCP.equals, importDto.getCostaccount());
        filter.and("period", QCP.equals, importDto.getPeriod());
        if (importDto.isEnableFactory()) {
            filter.and("manuorg", "in", importDto.getManuorg());
        }
        if (!StringUtils.isEmpty(allocStatus)) {
            filter.and("allocstatus", QCP.equals, allocStatus);
        }
        return QueryServiceHelper.exists(entityName, filter.toArray());
    }

    /**
     * 判断表是否已有数据
     *
     * @param importDto
     * @param lowerEntityName
     * @return
     */
    public boolean isBillHasLowerData(MfgFeeAllocImportParam importDto, String lowerEntityName, String allocStatus) {
        // Same logic as isBillHasData; it only differs in how the entity parameter is named.
        QFilter filter = new QFilter("org", QCP.equals, importDto.getOrg());
        filter.and("costaccount", QCP.equals, importDto.getCostaccount());
        filter.and("period", QCP.equals, importDto.getPeriod());
        if (importDto.isEnableFactory()) {
            filter.and("manuorg", "in", importDto.getManuorg());
        }
        if (!StringUtils.isEmpty(allocStatus)) {
            filter.and("allocstatus", QCP.equals, allocStatus);
        }
        return QueryServiceHelper.exists(lowerEntityName, filter.toArray());
    }

    /**
     * The allocated between-center bills are queried before any expiry, so the check reflects the
     * state before this call changed org values. When isDeleteSelf is set, all between-center
     * bills in scope are expired and then deleted asynchronously. If any allocated between-center
     * bill existed, within-center bills whose allocstatus is not "2" are removed as well.
     */
    public void deleteBetweenAndRelaBills(MfgFeeAllocImportParam importDto, boolean isDeleteSelf) {
        logger.info("成本中心间费用分配-删除单据：{}，{}", importDto, isDeleteSelf);
        String noProAlloc = importDto.getEntityType();
        DataSet relaCostcenterDs = getCcBenefBill(importDto);
        // 非生产性费用分配单ids
        Set<Long> nonProdIds = new HashSet<>(16);
        // 查询间接分配单
        if (isDeleteSelf) {
            nonProdIds.addAll(getEntityBillIds(importDto, noProAlloc, "costcenter", null, null));
            if (nonProdIds.size() > 0) {
                logger.info("成本中心间费用分配-删除成本中心间费用分配单据数：{}", nonProdIds.size());
                expireMfgFeeBill(nonProdIds, noProAlloc);
                asyncDeleteData(nonProdIds, noProAlloc);
            }
        }
        // 存在已分配的间分配单时，关联删除成本中心内分配单
        if (relaCostcenterDs != null && !relaCostcenterDs.isEmpty()) {
            Set<Long> cosIds = getEntityBillIds(importDto, "pct_costcenterinalloc", null, "allocstatus", "2");
            if (cosIds.size() > 0) {
                logger.info("成本中心间费用分配-删除成本中心内单据数：{}", cosIds.size());
                expireMfgFeeBill(cosIds, "pct_costcenterinalloc");
                asyncDeleteData(cosIds, "pct_costcenterinalloc");
            }
        }
    }

    private DataSet getCcBenefBill(MfgFeeAllocImportParam importDto) {
        // The import scope is not applied through benefcostcenter here; when present it is matched
        // against the header costcenter instead. In factory mode, entryentity.benefcostcenter must
        // be in getCostCenterIds.
        QFilter filter = getImportParamFilter(importDto, "entryentity.benefcostcenter", false);
        filter.and("allocstatus", QCP.equals, "2");
        if (!CadEmptyUtils.isEmpty(importDto.getImportCostCenterIds())){
            filter.and("costcenter", QCP.in, importDto.getImportCostCenterIds());
        }
        return QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getNonProdBill()",
                importDto.getEntityType(),
                "entryentity.benefcostcenter benefcostcenter,entryentity.benefcostcenter.orgduty orgduty",
                new QFilter[]{filter}, null);
    }

    /**
     * Labels org, cost account and period by name, left blank when not cached, and records the
     * result code, row count and elapsed time. Any exception is logged and swallowed, so a metrics
     * failure never changes the allocation result.
     */
    protected void recordBizMetrics(long orgId, long costAccountId, long periodId, String appId,
            String formId, String resultCode, int count, long elapsed) {
        try {
            Map<String, String> labels = new HashMap<>();
            String orgName = "";
            DynamicObject orgDyn = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
            if (orgDyn != null) {
                orgName = orgDyn.getString("name");
            }
            labels.put("orgName", orgName);
            String costAccountName = "";
            DynamicObject costAccountDyn = BusinessDataServiceHelper.loadSingleFromCache(costAccountId, "cal_bd_costaccount");
            if (costAccountDyn != null) {
                costAccountName = costAccountDyn.getString("name");
            }
            labels.put("costAccountName", costAccountName);
            String periodName = "";
            DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
            if (periodDyn != null) {
                periodName = periodDyn.getString("name");
            }
            labels.put("periodName", periodName);
            labels.put("resultCode", resultCode);
            labels.put("count", String.valueOf(count));
            labels.put("dataCount", String.valueOf(count));
            labels.put("cost", String.valueOf(elapsed));
            MaccBizMetricsServiceHelper.record(appId, formId, formId, new Date(), labels, elapsed);
        } catch (Exception e) {
            logger.error("recordBizMetrics error", e);
        }
    }

}
