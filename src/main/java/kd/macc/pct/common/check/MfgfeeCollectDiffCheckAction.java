/*
 * Compares the production-fee records that the collection configuration engine would generate
 * against the pct_mfgfee records already saved for the period. Records saved with source type SYS
 * or CONFIG take part in the comparison. doCheck first resolves the cost centers, then fills a
 * source map from the engine and a collected map from the query. Both maps are keyed by the same
 * account, source-type, source-id, entry-id and voucher-entry string. Walking the union of keys,
 * it reports rows that exist only on the collected side, rows that exist only on the source side,
 * and rows whose amounts differ. It fails the single check only when at least one detail exists.
 */
package kd.macc.pct.common.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.pct.common.utils.PctTransferCheckHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 生产费用归集单与源单对数校验
 * <p>
 * 比较归集配置方案生成的源单数据与当期已归集的生产费用，找出缺失的单据和金额不一致的单据
 */
public class MfgfeeCollectDiffCheckAction extends AbstractSingleCalcCheckAction {
    private static final Log logger = LogFactory.getLog(MfgfeeCollectDiffCheckAction.class);

    @Override
    protected void doCheck() {
        CalcCheckContext context = this.getContext();
        // A null context ends the check before any query runs, and nothing is recorded.
        if (context == null) {
            logger.info("传入上下文为空");
            return;
        }
        // 非结账任务且当期已存在结转数据时跳过校验
        if (!"pct_closeaccount".equals(context.getTaskType())
                && (PctTransferCheckHelper.hasExpenseTransferred(context)
                || PctTransferCheckHelper.hasCostTransferred(context))) {
            logger.info("当前期间已存在项目费用结转或项目成本结转数据，跳过归集与源单对数检查。orgId={}, costAccountId={}, periodId={}",
                    context.getOrgId(), context.getCostAccountId(), context.getPeriodId());
            return;
        }

        // 获取成本中心id
        List<Long> costCenterIds = getCostCenterIds(context);

        // 源单数据缓存：key -> SrcBillInfo(源单编号, 汇总金额, 成本中心)
        Map<String, SrcBillInfo> srcBillMap = new HashMap<>(16);
        // 通过配置引擎获取源单数据
        buildSrcDataFromConfigEngine(context, costCenterIds, srcBillMap);

        // 当前期间生产费用
        QFilter commonFilter = getCommonFilter(context);
        // Only rows whose source type is SYS or CONFIG are compared. Pct_mfgfee rows with any
        // other source type never reach collectBillMap.
        QFilter srcFilter = new QFilter("sourcetype", "in", new String[]{"SYS", "CONFIG"});
        DynamicObjectCollection mfgFeeBills = QueryServiceHelper.query("pct_mfgfee",
                "billno,org,costaccount,period,costcenter,expenseitem,totalamount,srcbilltype,srcbillid,srcbillentryid,voucherentry",
                new QFilter[]{commonFilter, srcFilter});

        // When both sides are empty there is nothing to compare. If only one side is empty, the
        // loop below reports every key as missing on the other side.
        if (CadEmptyUtils.isEmpty(srcBillMap) && CadEmptyUtils.isEmpty(mfgFeeBills)) {
            return;
        }

        // 归集单数据缓存：key -> CollectBillInfo(单据编号, 汇总金额, 成本中心)
        Map<String, CollectBillInfo> collectBillMap = new HashMap<>(16);
        // If two saved rows produce the same key, the later one overwrites the earlier, so only
        // its bill number and amount are compared.
        for (DynamicObject bill : mfgFeeBills) {
            String dimensionKey = buildDimensionKey(
                    bill.getString("costaccount"),
                    bill.getString("srcbilltype"),
                    bill.getString("srcbillid"),
                    bill.getString("srcbillentryid"),
                    bill.getString("voucherentry"));
            collectBillMap.put(dimensionKey, new CollectBillInfo(
                    bill.getString("billno"),
                    bill.getBigDecimal("totalamount"),
                    bill.getLong("costcenter")));
        }


        // 合并源单与归集单的维度key
        Set<String> allKeys = new HashSet<>(srcBillMap.keySet());
        allKeys.addAll(collectBillMap.keySet());

        for (String key : allKeys) {
            CollectBillInfo collectInfo = collectBillMap.get(key);
            SrcBillInfo srcInfo = srcBillMap.get(key);

            // 场景1：归集单存在但源单不存在
            if (collectInfo != null && srcInfo == null) {
                CalcCheckDetailResultInfo detail = new CalcCheckDetailResultInfo();
                detail.setCostCenter(collectInfo.costCenterId);
                detail.setCheckDetailResultNotCut(String.format(
                        ResManager.loadKDString("归集单%s不存在源单。", "MfgfeeCollectDiffCheckAction_4",
                                "macc-pct", new Object[]{}), collectInfo.billNo));
                this.getSingleCheckContext().getCheckDetailResult().add(detail);
                continue;
            }

            // 场景2：源单存在但归集单不存在
            if (collectInfo == null) {
                CalcCheckDetailResultInfo detail = new CalcCheckDetailResultInfo();
                detail.setCostCenter(srcInfo.costCenterId);
                detail.setCheckDetailResultNotCut(String.format(
                        ResManager.loadKDString("源单%s不存在归集单。", "MfgfeeCollectDiffCheckAction_5",
                                "macc-pct", new Object[]{}), srcInfo.srcBillNum));
                this.getSingleCheckContext().getCheckDetailResult().add(detail);
                continue;
            }

            // 场景3：金额不一致
            if (collectInfo.totalAmount.compareTo(srcInfo.totalAmount) != 0) {
                CalcCheckDetailResultInfo detail = new CalcCheckDetailResultInfo();
                detail.setCostCenter(collectInfo.costCenterId);
                detail.setCheckDetailResultNotCut(String.format(
                        ResManager.loadKDString("归集单%1$s与源单%2$s数据存在差异。", "MfgfeeCollectDiffCheckAction_1",
                                "macc-pct", new Object[]{}), collectInfo.billNo, srcInfo.srcBillNum));
                this.getSingleCheckContext().getCheckDetailResult().add(detail);
            }
        }

        // With no details, the pass flag and summary text are left unchanged.
        if (CadEmptyUtils.isEmpty(this.getSingleCheckContext().getCheckDetailResult())) {
            return;
        }

        this.getSingleCheckContext().setCheckResult(
                ResManager.loadKDString("归集的费用与源单数据存在差异。", "MfgfeeCollectDiffCheckAction_0",
                        "macc-pct", new Object[]{}));
        this.getSingleCheckContext().setPass(false);

    }

    /**
     * 构建维度key
     * <p>
     * 维度：成本账簿、源单类型、源单ID、源单行ID、凭证分录
     *
     * @return "@"分隔的维度字符串
     */
    private String buildDimensionKey(String costaccount, String srcbilltype,
                                     String srcbillid, String srcbillentryid, String voucherentry) {
        // Null ids become "0" so both sides agree. A saved row with a null srcbillid gives "0",
        // and the engine side's getLong of 0 also gives "0". For example, account 100 with a null
        // type, null ids and a null voucher entry gives "100@@0@0@".
        return (costaccount == null ? "" : costaccount) + "@" +
                (srcbilltype == null ? "" : srcbilltype) + "@" +
                (srcbillid == null ? "0" : srcbillid) + "@" +
                (srcbillentryid == null ? "0" : srcbillentryid) + "@" +
                (voucherentry == null ? "" : voucherentry);
    }

    /**
     * 获取核算组织下已审核且启用的成本中心id
     *
     * @param context 核算上下文
     * @return 成本中心id集合
     */
    private List<Long> getCostCenterIds(CalcCheckContext context) {
        Set<Long> orgIds = new HashSet<>(10);
        orgIds.add(context.getOrgId());
        Set<Long> groupOrgIds = GroupCostHelper.getGroupOrgIds(orgIds, "group");
        // The org counts as a group accounting org when the helper's result contains its own id.
        boolean isGroupOrg = groupOrgIds.contains(context.getOrgId());

        List<Object> costCenterPkList;
        if (isGroupOrg) {
            // 集团核算组织取其下属组织的成本中心
            List<Long> groupCropOrgIds = GroupCostHelper.getGroupCropOrgIds(context.getOrgId());
            // The two branches use the same status and enable conditions and differ only in how
            // accountorg is matched.
            QFilter ccFilter = new QFilter("accountorg", "in", groupCropOrgIds)
                    .and("status", "=", "C")
                    .and("enable", "=", true);
            costCenterPkList = QueryServiceHelper.queryPrimaryKeys("bos_costcenter", ccFilter.toArray(), null, -1);
        } else {
            QFilter ccFilter = new QFilter("accountorg", "=", context.getOrgId())
                    .and("status", "=", "C")
                    .and("enable", "=", true);
            costCenterPkList = QueryServiceHelper.queryPrimaryKeys("bos_costcenter", ccFilter.toArray(), null, -1);
        }

        // 未启用多工厂时包含空成本中心
        if (!OrgHelper.isOrgEnableMultiFactory(context.getOrgId())) {
            // Adding 0 lets rows with no cost center take part in both the rule lookup and the
            // engine run.
            costCenterPkList.add(0L);
        }

        List<Long> result = new ArrayList<>(costCenterPkList.size());
        for (Object pk : costCenterPkList) {
            // Converting each key through toString handles whatever numeric type queryPrimaryKeys
            // returns. A non-numeric key would throw NumberFormatException.
            result.add(Long.parseLong(pk.toString()));
        }
        return result;
    }

    /**
     * 源单数据结构
     */
    private static class SrcBillInfo {
        final String srcBillNum;
        final BigDecimal totalAmount;
        final long costCenterId;

        SrcBillInfo(String srcBillNum, BigDecimal totalAmount, long costCenterId) {
            // A null number becomes "" so the formatted message never prints "null".
            this.srcBillNum = srcBillNum == null ? "" : srcBillNum;
            this.totalAmount = totalAmount;
            this.costCenterId = costCenterId;
        }
    }

    /**
     * 归集单数据结构
     */
    private static class CollectBillInfo {
        final String billNo;
        final BigDecimal totalAmount;
        final long costCenterId;

        CollectBillInfo(String billNo, BigDecimal totalAmount, long costCenterId) {
            // A null bill number becomes "" for the same reason.
            this.billNo = billNo == null ? "" : billNo;
            this.totalAmount = totalAmount;
            this.costCenterId = costCenterId;
        }
    }

    /**
     * 通过归集配置引擎获取源单及其对应的生产费用数据，按维度放入源单缓存
     *
     * @param context         核算上下文
     * @param costCenterIds   成本中心
     * @param srcBillMap      源单数据缓存
     */
    private void buildSrcDataFromConfigEngine(CalcCheckContext context, List<Long> costCenterIds, Map<String, SrcBillInfo> srcBillMap) {
        Long orgId = context.getOrgId();
        Long costAccountId = context.getCostAccountId();
        String appNum = context.getAppNum();

        List<Long> manuOrgs = new ArrayList<>();
        Long manuOrgId = context.getManuOrgId();
        // Without a specific manufacturing org, every production org the user may access for
        // pct_mfgfee under the accounting org is included.
        if (manuOrgId == null || manuOrgId == 0) {
            List<Long> userHasPermProOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, "pct_mfgfee", appNum);
            if (!CadEmptyUtils.isEmpty(userHasPermProOrg)) {
                manuOrgs.addAll(userHasPermProOrg);
            }
        }
        // An id is always appended, so the list is never empty. For example, a null manuOrgId with
        // permitted orgs [5, 6] gives [5, 6, 0].
        manuOrgs.add(manuOrgId != null ? manuOrgId : 0L);

        // 1. 获取成本核算对象规则
        Map<String, DynamicObject> rulesMap = new HashMap<>(4);
        rulesMap.putAll(CostObjectHelper.getCostObjectRulesMap(orgId, costAccountId, costCenterIds, appNum));
        // 检查是否存在规则
        if (CadEmptyUtils.isEmpty(rulesMap)) {
            logger.info("未找到成本核算对象规则，跳过配置方案对数。orgId={}, costAccountId={}", orgId, costAccountId);
            return;
        }

        // 2. 配置参数
        Map<String, Object> collectParamMap = new HashMap<>(16);
        collectParamMap.put("matchAccountBook", true);

        // 3. 获取归集来源单
        CollConfigEngine configEngine = CollConfigEngine.buildEngine(orgId, costAccountId, null, manuOrgs.toArray(new Long[0]),
                costCenterIds.toArray(new Long[0]), "pct_mfgfee", rulesMap, appNum);
        TransferResult transferResult = configEngine.getTargetDynamicObject(null, null, collectParamMap);
        // Each outer key maps its source bills to the production-fee bill the engine generated for
        // each one.
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = transferResult.getConfigSrcAndTargetBillMap();
        if (CadEmptyUtils.isEmpty(configSrcAndTargetBillsMap)) {
            return;
        }
        Set<String> dimensionKeySet = new HashSet<>(16);
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configEntry : configSrcAndTargetBillsMap.entrySet()) {
            Map<DynamicObject, DynamicObject> srcAndTargetBills = configEntry.getValue();
            if (CadEmptyUtils.isEmpty(srcAndTargetBills)) {
                continue;
            }
            for (Map.Entry<DynamicObject, DynamicObject> billEntry : srcAndTargetBills.entrySet()) {
                DynamicObject srcBill = billEntry.getKey();
                DynamicObject mfgFeeBill = billEntry.getValue();
                BigDecimal totalAmount = mfgFeeBill.getBigDecimal("totalamount");
                // Null or zero amounts are skipped, so such source lines never enter the source
                // map.
                if (totalAmount == null || totalAmount.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // 维度
                String srcBillType = mfgFeeBill.getString("srcbilltype");
                long srcBillId = mfgFeeBill.getLong("srcbillid");
                long srcBillEntryId = mfgFeeBill.getLong("srcbillentryid");
                String voucherEntry = mfgFeeBill.getString("voucherentry");
                // The account part of the key is the context's cost account, not a field read from
                // the generated bill.
                String dimensionKey = buildDimensionKey(String.valueOf(costAccountId), srcBillType,
                        String.valueOf(srcBillId), String.valueOf(srcBillEntryId), voucherEntry);
                // The first bill with a given key wins, and later ones are dropped even if their
                // amounts differ. This is the opposite of the collected side, where the last row
                // wins.
                if (dimensionKeySet.contains(dimensionKey)) {
                    // key重复的直接过滤
                    continue;
                }
                dimensionKeySet.add(dimensionKey);

                // 获取成本中心
                Object costCenter = mfgFeeBill.get("costcenter");
                long costCenterId = 0;
                if (costCenter instanceof Long) {
                    costCenterId = (long) costCenter;
                } else if (costCenter instanceof DynamicObject) {
                    costCenterId = ((DynamicObject) costCenter).getLong("id");
                }
                String srcBillNum = mfgFeeBill.getString("srcbillnum");
                // When the generated bill carries no source number, the source bill's own billno
                // is used for the message.
                if (StringUtils.isEmpty(srcBillNum)) {
                    srcBillNum = srcBill.getString("billno");
                }
                // 源单数据压入
                srcBillMap.put(dimensionKey, new SrcBillInfo(srcBillNum, totalAmount, costCenterId));
            }
        }
    }

}
