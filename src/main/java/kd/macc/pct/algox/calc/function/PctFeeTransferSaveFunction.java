/*
 * Saves one fee carry-over result bill (pct_feetransresult) for each reduced group of rows and
 * emits one single-column row with the number of bills saved, 0 or 1. The cost object, project and
 * WBS are read from the group's first row. reduce buffers the group and looks for a carry-over
 * rule on the WBS first, then on the project. Without a rule it builds sub-entries from the
 * WBS/project relation sets or from the WBS carry method. With a rule, buildRuleTypeSubEntries
 * splits each aggregated amount across the rule's entries. Both routes use buildElementFeeMap to
 * aggregate amounts and saveBill to number, audit and save the bill, and they only read the maps
 * fixed at construction.
 */
package kd.macc.pct.algox.calc.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.pct.algox.calc.CostObjectInfo;
import kd.macc.pct.algox.calc.PctCostCalcArgs;

/**
 * 费用结转保存阶段 GroupReduce 函数。
 * 对每个成本对象的计算结果，构建结果表单并保存。
 * <p>
 * 输出 Row Schema:
 *   size — 保存的结果表单数量
 */
public class PctFeeTransferSaveFunction extends GroupReduceFunction {

    private static final Log LOGGER = LogFactory.getLog(PctFeeTransferSaveFunction.class);

    /**
     * Used both as the full-transfer percentage and as the divisor that turns a percentage into a
     * fraction of an amount.
     */
    private static final BigDecimal HUNDRED = new BigDecimal("100");

    // 结转规则类型常量
    public static final String RULE_TYPE_NONE = "0";
    public static final String RULE_TYPE_ASSET = "1";
    public static final String RULE_TYPE_RULE = "2";

    // ====== 构造期传入的静态数据 ======
    private final PctCostCalcArgs args;
    /**
     * Written to the bill's startperiod field, and periodId is written to endperiod, on both
     * routes.
     */
    private final Long strartPeriodId;
    private final Long periodId;

    // wbsId/projectId → ruleId (归集结转规则ID)
    private final Map<Long, Long> wbsRuleMap;
    /**
     * Consulted only when the WBS has no entry in wbsRuleMap, so a WBS-level rule takes precedence
     * over the project-level one.
     */
    private final Map<Long, Long> projectRuleMap;
    // projectId/wbsId → 目标集合
    private final Map<Long, Set<Long>> projectRelationMap;
    /**
     * Read only on the no-rule route. A non-empty WBS relation set is preferred over the project
     * relation set.
     */
    private final Map<Long, Set<Long>> wbsRelationMap;
    // wbsId/projectId → costObjectId
    private final Map<Long, Long> wbsCostObjectMap;
    /**
     * Target ids are looked up here only after wbsCostObjectMap returns null, so an id present in
     * both maps resolves to the WBS cost object.
     */
    private final Map<Long, Long> projectCostObjectMap;
    // costObjectId → CostObjectInfo (含 org/currency/ratetable 等)
    private final Map<Long, CostObjectInfo> costObjectInfoMap;
    // wbsId → carryMethod (ACCOUNT/ASSET/WBS)
    private final Map<Long, String> wbsCarryMethodMap;

    // 懒初始化的字段索引
    private boolean fieldIndicesInitialized = false;
    /**
     * Column positions in the source row. initFieldIndices sets them once, and this instance
     * reuses them for every later group.
     */
    private int idxCostobject;
    private int idxElement;
    private int idxSubelement;
    private int idxAmount;
    private int idxProjectamt;
    private int idxDatatype;
    private int idxOrg;
    private int idxCostaccount;
    private int idxCurrency;
    private int idxProjectCny;
    private int idxProject;
    private int idxWbs;

    /**
     * Keeps the supplied maps by reference. Nothing in this class writes to them after
     * construction.
     */
    public PctFeeTransferSaveFunction(PctCostCalcArgs args,
                                      Long startPeriodId,
                                      Long periodId,
                                      Map<Long, Long> wbsRuleMap,
                                      Map<Long, Long> projectRuleMap,
                                      Map<Long, Set<Long>> projectRelationMap,
                                      Map<Long, Set<Long>> wbsRelationMap,
                                      Map<Long, Long> wbsCostObjectMap,
                                      Map<Long, Long> projectCostObjectMap,
                                      Map<Long, CostObjectInfo> costObjectInfoMap,
                                      Map<Long, String> wbsCarryMethodMap) {
        this.args = args;
        this.strartPeriodId = startPeriodId;
        this.periodId = periodId;
        this.wbsRuleMap = wbsRuleMap;
        this.projectRuleMap = projectRuleMap;
        this.projectRelationMap = projectRelationMap;
        this.wbsRelationMap = wbsRelationMap;
        this.wbsCostObjectMap = wbsCostObjectMap;
        this.projectCostObjectMap = projectCostObjectMap;
        this.costObjectInfoMap = costObjectInfoMap;
        this.wbsCarryMethodMap = wbsCarryMethodMap;
    }

    /**
     * Resolves every column name against the source row meta only on the first call; the flag
     * makes later calls return at once. It must run before any RowX getter that uses these
     * indices, including ElementFeeInfo's constructor.
     */
    private void initFieldIndices() {
        if (fieldIndicesInitialized) {
            return;
        }
        RowMeta rowMeta = getSourceRowMeta();
        idxCostobject = rowMeta.getFieldIndex("costObjectId");
        idxElement = rowMeta.getFieldIndex("elementId");
        idxSubelement = rowMeta.getFieldIndex("subElementId");
        idxAmount = rowMeta.getFieldIndex("amount");
        idxProjectamt = rowMeta.getFieldIndex("projectamt");
        idxDatatype = rowMeta.getFieldIndex("datatype");
        idxOrg = rowMeta.getFieldIndex("orgId");
        idxCostaccount = rowMeta.getFieldIndex("costaccountId");
        idxCurrency = rowMeta.getFieldIndex("currencyId");
        idxProjectCny = rowMeta.getFieldIndex("projectcnyId");
        idxProject = rowMeta.getFieldIndex("projectId");
        idxWbs = rowMeta.getFieldIndex("wbsId");
        fieldIndicesInitialized = true;
    }

    /**
     * The group is copied into a list because it is scanned more than once: once for the header
     * row and once for aggregation. Row 0 is read directly, so the group is expected to hold at
     * least one row.
     */
    @Override
    public void reduce(Iterable<RowX> iterable, Collector out) {

        // 收集 Iterable 到 List，并初始化字段索引
        List<RowX> rowList = Lists.newArrayList();
        for (RowX row : iterable) {
            rowList.add(row);
        }
        initFieldIndices();

        Long costobjectId = rowList.get(0).getLong(idxCostobject);

        // 1. 确定规则
        Long projectId = rowList.get(0).getLong(idxProject);
        Long wbsId = rowList.get(0).getLong(idxWbs);
        Long ruleId = null;
        // A null or zero WBS id counts as absent, and the same holds for the project id below.
        if (wbsId != null && wbsId != 0L) {
            ruleId = wbsRuleMap.get(wbsId);
        }
        if (ruleId == null && projectId != null && projectId != 0L) {
            ruleId = projectRuleMap.get(projectId);
        }
        // No rule on either level, so relation sets and the WBS carry method decide the
        // sub-entries, and no rule bill is loaded.
        if (ruleId == null) {
            // 尝试无规则结转模式：有 WBS/项目关系但无结转规则
            Set<Long> targetWbsSet2 = (wbsId != null && wbsId != 0L)
                    ? wbsRelationMap.get(wbsId) : null;
            Set<Long> targetProjectSet2 = (projectId != null && projectId != 0L)
                    ? projectRelationMap.get(projectId) : null;
            // Null means no map entry. An empty relation set still passes this check and later
            // ends in the full carry-out branch, because targetSet becomes null.
            if (targetWbsSet2 == null && targetProjectSet2 == null) {
                // 既无结转规则也无关系，跳过
                LOGGER.info("costobject[{}] 无结转规则且无结转关系，跳过", costobjectId);
                // A row is still emitted, so every group produces exactly one result row, here
                // with size 0.
                out.collect(buildResultRow(0));
                return;
            }
            // One key per distinct element/subelement/datatype combination, including combinations
            // whose amounts add up to zero.
            Map<String, ElementFeeInfo> elementFeeMap2 = buildElementFeeMap(rowList);
            if (elementFeeMap2.isEmpty()) {
                out.collect(buildResultRow(0));
                return;
            }
            // The first row with a positive amount supplies org, cost account and currencies; if
            // no amount is positive, the first row is kept. For example, amounts -5, 0 and 12 pick
            // the third row.
            RowX headerRow = rowList.get(0);
            for (RowX r : rowList) {
                if (r.getBigDecimal(idxAmount) != null && r.getBigDecimal(idxAmount).compareTo(BigDecimal.ZERO) > 0) {
                    headerRow = r;
                    break;
                }
            }
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pct_feetransresult");
            bill.set("org", headerRow.getLong(idxOrg));
            bill.set("costaccount", headerRow.getLong(idxCostaccount));
            bill.set("currency", headerRow.getLong(idxCurrency));
            bill.set("projectcny", headerRow.getLong(idxProjectCny));
            bill.set("posttype", "REAL");
            bill.set("startperiod", strartPeriodId);
            bill.set("endperiod", periodId);
            bill.set("costobject", costobjectId);
            bill.set("bookdate", args.getEndDate());

            DynamicObjectCollection entryCollection = bill.getDynamicObjectCollection("entryentity");
            // Uses the WBS relation set when it is non-empty, otherwise a non-empty project set,
            // otherwise null, which selects the full carry-out branch.
            java.util.Set<Long> targetSet = (targetWbsSet2 != null && !targetWbsSet2.isEmpty())
                    ? targetWbsSet2
                    : (targetProjectSet2 != null && !targetProjectSet2.isEmpty() ? targetProjectSet2 : null);

            for (Map.Entry<String, ElementFeeInfo> elementEntry : elementFeeMap2.entrySet()) {
                ElementFeeInfo feeInfo = elementEntry.getValue();
                // Keys are built as element|subelement|datatype. The limit of 3 keeps any further
                // pipe characters inside the datatype part.
                String[] keyParts = elementEntry.getKey().split("\\|", 3);

                DynamicObject entryRow = entryCollection.addNew();
                entryRow.set("element", keyParts[0]);
                entryRow.set("subelement", keyParts[1]);
                entryRow.set("amt", feeInfo.totalAmt);
                entryRow.set("projectamt", feeInfo.totalProjectAmt);
                entryRow.set("datatype", keyParts.length > 2 ? keyParts[2] : "A");

                DynamicObjectCollection subEntryCollection = entryRow.getDynamicObjectCollection("subentryentity");

                if (targetSet != null && !targetSet.isEmpty()) {
                    // 有结转关系，逐目标生成明细
                    for (Long targetId : targetSet) {
                        DynamicObject subEntry = subEntryCollection.addNew();
                        subEntry.set("transfertype", "WBS");
                        subEntry.set("transferamt", feeInfo.totalAmt);
                        subEntry.set("transferprojectamt", feeInfo.totalProjectAmt);
                        subEntry.set("transferpercent", HUNDRED);

                        // 目标成本对象 & 汇率信息
                        Long targetCostObjectId = wbsCostObjectMap.get(targetId);
                        if (targetCostObjectId == null) {
                            targetCostObjectId = projectCostObjectMap.get(targetId);
                        }
                        subEntry.set("targetcostobject", targetCostObjectId);

                        // Without cost object info, the target org, account, currency and rate
                        // table fields stay unset, and both rates below stay 1.
                        CostObjectInfo targetInfo = targetCostObjectId != null
                                ? costObjectInfoMap.get(targetCostObjectId) : null;
                        if (targetInfo != null) {
                            subEntry.set("targetorg", targetInfo.getOrgId());
                            subEntry.set("targetcostaccount", targetInfo.getCostaccountId());
                            subEntry.set("targetcny", targetInfo.getCurrencyId());
                            subEntry.set("targetprojectcny", targetInfo.getProjectCurrencyId());
                            subEntry.set("targetratetable", targetInfo.getRatetableId());
                            subEntry.set("targetprjratetable", targetInfo.getProjectRatetableId());
                        }

                        // 查询发送方→接收方汇率
                        Long senderCurrency = headerRow.getLong(idxCurrency);
                        Long targetCny = targetInfo != null ? targetInfo.getCurrencyId() : null;
                        BigDecimal targetRate = BigDecimal.ONE;
                        BigDecimal targetAmt = feeInfo.totalAmt;
                        // Converts only when both currencies are known and differ. A missing or
                        // zero rate table, or a null queried rate, keeps rate 1, but the amount is
                        // still rescaled to amtScale. For example, 100.00 at rate 0.1389 with
                        // scale 2 gives 13.89.
                        if (targetCny != null && senderCurrency != null && !senderCurrency.equals(targetCny)) {
                            Long ratetableId = targetInfo != null ? targetInfo.getRatetableId() : null;
                            if (ratetableId != null && ratetableId != 0L) {
                                BigDecimal queriedRate = BaseDataServiceHelper.getExchangeRate(
                                        ratetableId, senderCurrency, targetCny, args.getEndDate());
                                if (queriedRate != null) {
                                    targetRate = queriedRate;
                                }
                            }
                            targetAmt = feeInfo.totalAmt.multiply(targetRate).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                        }
                        subEntry.set("targetamt", targetAmt);
                        subEntry.set("targetrate", targetRate);

                        // 项目货币汇率
                        Long targetProjectCny = targetInfo != null ? targetInfo.getProjectCurrencyId() : null;
                        BigDecimal targetProjectRate = BigDecimal.ONE;
                        // The project-currency amount is derived from the converted target amount,
                        // not from the sender's project amount.
                        BigDecimal targetProjectAmt = targetAmt;
                        // The rate table is read at the end date of the calculation arguments,
                        // from the target currency to the target project currency.
                        if (targetProjectCny != null && targetCny != null && !targetCny.equals(targetProjectCny)) {
                            Long prjRatetableId = targetInfo != null ? targetInfo.getProjectRatetableId() : null;
                            if (prjRatetableId != null && prjRatetableId != 0L) {
                                BigDecimal queriedPrjRate = BaseDataServiceHelper.getExchangeRate(
                                        prjRatetableId, targetCny, targetProjectCny, args.getEndDate());
                                if (queriedPrjRate != null) {
                                    targetProjectRate = queriedPrjRate;
                                }
                            }
                            targetProjectAmt = targetAmt.multiply(targetProjectRate).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                        }
                        subEntry.set("targetprojectamt", targetProjectAmt);
                        subEntry.set("targetprojectrate", targetProjectRate);
                    }
                } else {
                    // 无结转关系，全额转出，transfertype 由 carryMethod 决定，无目标信息
                    String carryMethod = (wbsId != null && wbsId != 0L)
                            ? wbsCarryMethodMap.get(wbsId) : null;
                    String transferType = "ASSET";
                    if ("ACCOUNT".equals(carryMethod)) {
                        transferType = "ACCOUNT";
                    } else if ("ASSET".equals(carryMethod)) {
                        transferType = "ASSET";
                    } else if ("WBS".equals(carryMethod)) {
                        transferType = "WBS";
                    }

                    // Exactly one sub-entry with no target cost object. Target amounts equal the
                    // source amounts at rate 1, with no currency lookup.
                    DynamicObject subEntry = subEntryCollection.addNew();
                    subEntry.set("transfertype", transferType);
                    subEntry.set("transferamt", feeInfo.totalAmt);
                    subEntry.set("transferprojectamt", feeInfo.totalProjectAmt);
                    subEntry.set("transferpercent", HUNDRED);
                    subEntry.set("targetamt", feeInfo.totalAmt);
                    subEntry.set("targetprojectamt", feeInfo.totalProjectAmt);
                    subEntry.set("targetrate", BigDecimal.ONE);
                    subEntry.set("targetprojectrate", BigDecimal.ONE);
                }
            }

            // The bill is saved before the result row is emitted, so size 1 is reported only after
            // the save call returns.
            saveBill(bill);
            out.collect(buildResultRow(1));
            return;
        }

        // 2. 加载规则单据
        DynamicObject transferRule = BusinessDataServiceHelper.loadSingleFromCache(
                ruleId, "bd_carryovercostrule");

        // 3. 按 (element, subelement, datatype) 汇总金额
        Map<String, ElementFeeInfo> elementFeeMap = buildElementFeeMap(rowList);
        // An empty map emits size 0 and saves nothing, without touching the loaded rule.
        if (elementFeeMap.isEmpty()) {
            out.collect(buildResultRow(0));
            return;
        }

        // 4. 创建 pct_feetransresult 单据
        // 取第一条金额为正的输入行作为头信息来源，没有则取第一行
        RowX headerRow = rowList.get(0);
        for (RowX r : rowList) {
            if (r.getBigDecimal(idxAmount) != null && r.getBigDecimal(idxAmount).compareTo(BigDecimal.ZERO) > 0) {
                headerRow = r;
                break;
            }
        }
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pct_feetransresult");
        bill.set("org", headerRow.getLong(idxOrg));
        bill.set("costaccount", headerRow.getLong(idxCostaccount));
        bill.set("currency", headerRow.getLong(idxCurrency));
        bill.set("projectcny", headerRow.getLong(idxProjectCny));
        bill.set("posttype", "REAL");
        bill.set("startperiod", strartPeriodId);
        bill.set("endperiod", periodId);
        bill.set("costobject", costobjectId);
        bill.set("bookdate", args.getEndDate());
        // On this route the voucher flag is set to false explicitly.
        bill.set("creatvoucher", false);

        // 5. 构建 entryentity
        DynamicObjectCollection entryCollection =
                bill.getDynamicObjectCollection("entryentity");

        // Each aggregated key becomes one entry row, and the rule entries then split that row's
        // amounts into sub-entries.
        for (Map.Entry<String, ElementFeeInfo> elementEntry : elementFeeMap.entrySet()) {
            ElementFeeInfo feeInfo = elementEntry.getValue();
            String[] keyParts = elementEntry.getKey().split("\\|", 3);

            DynamicObject entryRow = entryCollection.addNew();
            entryRow.set("element", keyParts[0]);
            entryRow.set("subelement", keyParts[1]);
            entryRow.set("amt", feeInfo.totalAmt);
            entryRow.set("projectamt", feeInfo.totalProjectAmt);
            entryRow.set("datatype", keyParts.length > 2 ? keyParts[2] : "A");

            // 6. 构建 subentryentity
            DynamicObjectCollection subEntryCollection =
                    entryRow.getDynamicObjectCollection("subentryentity");

            buildRuleTypeSubEntries(subEntryCollection, feeInfo, transferRule);
        }

        saveBill(bill);
        out.collect(buildResultRow(1));
    }

    /**
     * 构建 RULE 类型的 subentryentity 明细行。
     */
    private void buildRuleTypeSubEntries(DynamicObjectCollection subEntryCollection,
                                          ElementFeeInfo feeInfo,
                                          DynamicObject transferRule) {
        // Running totals of what the sub-entries have allocated. After the loop they are compared
        // with the totals to push the rounding residue onto the last sub-entry written.
        BigDecimal accTransferAmt = BigDecimal.ZERO;
        BigDecimal accTransferProjectAmt = BigDecimal.ZERO;
        BigDecimal accTargetAmt = BigDecimal.ZERO;
        BigDecimal accTargetProjectAmt = BigDecimal.ZERO;
        DynamicObject lastSubEntry = null;

        // 判断结转方式：按比例或 WEIGHT（按权重）
        String carryMode = transferRule.getString("carrymode");
        // Any carrymode other than WEIGHT, including null, is handled as percentage mode and reads
        // carryrate.
        boolean isWeightMode = "WEIGHT".equals(carryMode);

        DynamicObjectCollection ruleEntries =
                transferRule.getDynamicObjectCollection("entryentity");

        // 按权重模式：先计算权重总和
        BigDecimal sumWeight = BigDecimal.ZERO;
        // Only positive weights count. For example, weights 1, 2 and -1 give sumWeight 3, and the
        // negative entry is also skipped in the loop.
        if (isWeightMode && ruleEntries != null) {
            for (DynamicObject rule : ruleEntries) {
                BigDecimal weight = rule.getBigDecimal("carryvalue");
                if (weight != null && weight.compareTo(BigDecimal.ZERO) > 0) {
                    sumWeight = sumWeight.add(weight);
                }
            }
        }

        // Returns before writing anything, so the entry row is saved with no sub-entries.
        if (ruleEntries == null || ruleEntries.isEmpty()) {
            return;
        }

        for (DynamicObject rule : ruleEntries) {
            BigDecimal transferPercent;
            if (isWeightMode) {
                BigDecimal weight = rule.getBigDecimal("carryvalue");
                if (weight == null || weight.compareTo(BigDecimal.ZERO) <= 0 || sumWeight.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // The share is a percentage kept to 10 decimals. Weights 1 and 2 give
                // 33.3333333333 and 66.6666666667.
                transferPercent = weight.multiply(HUNDRED).divide(sumWeight, 10, RoundingMode.HALF_UP);
            } else {
                // carryrate is treated as a percentage and divided by 100 below. Null or zero
                // rates are skipped, while negative rates are kept.
                transferPercent = rule.getBigDecimal("carryrate");
                if (transferPercent == null || transferPercent.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
            }

            // Each share is rounded to amtScale on its own, so the shares need not add up to the
            // total. Three equal weights on 100.00 give 33.33 each, leaving 0.01.
            BigDecimal transferAmt = feeInfo.totalAmt
                    .multiply(transferPercent)
                    .divide(HUNDRED, args.getAmtScale(), RoundingMode.HALF_UP);

            BigDecimal transferProjectAmt = feeInfo.totalProjectAmt
                    .multiply(transferPercent)
                    .divide(HUNDRED, args.getAmtScale(), RoundingMode.HALF_UP);

            // 通过 rule 的 targetwbs/targetproject 获取目标成本对象
            Long targetCostObjectId = null;
            // The referenced WBS is tried before the referenced project when resolving the target
            // cost object.
            Long targetWbsId = rule.getLong("targetwbs.id");
            Long targetProjectId = rule.getLong("targetproject.id");
            if (targetWbsId != null && targetWbsId != 0L) {
                targetCostObjectId = wbsCostObjectMap.get(targetWbsId);
            }
            if (targetCostObjectId == null && targetProjectId != null && targetProjectId != 0L) {
                targetCostObjectId = projectCostObjectMap.get(targetProjectId);
            }
            // A null or zero cost object leaves targetInfo null, so every target field below is
            // null and both rates stay 1.
            CostObjectInfo targetInfo = (targetCostObjectId != null && targetCostObjectId != 0L)
                    ? costObjectInfoMap.get(targetCostObjectId) : null;

            // 查询发送方币种 → 接收方币种汇率
            Long targetCnyId = targetInfo != null ? targetInfo.getCurrencyId() : null;
            // This is the currency of the first row aggregated under this element key.
            Long senderCurrency = feeInfo.currencyId;
            BigDecimal targetRate = BigDecimal.ONE;
            BigDecimal targetAmt = transferAmt;
            // Same conversion rule as the no-rule route: convert only when both currencies are
            // known and differ, and rescale even when the rate stays 1.
            if (targetCnyId != null && senderCurrency != null && !senderCurrency.equals(targetCnyId)) {
                Long ratetableId = targetInfo != null ? targetInfo.getRatetableId() : null;
                if (ratetableId != null && ratetableId != 0L) {
                    BigDecimal queriedRate = BaseDataServiceHelper.getExchangeRate(
                            ratetableId, senderCurrency, targetCnyId, args.getEndDate());
                    if (queriedRate != null) {
                        targetRate = queriedRate;
                    }
                }
                targetAmt = transferAmt.multiply(targetRate).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
            }

            // 查询项目货币汇率
            Long targetProjectCnyId = targetInfo != null ? targetInfo.getProjectCurrencyId() : null;
            BigDecimal targetProjectRate = BigDecimal.ONE;
            BigDecimal targetProjectAmt = targetAmt;
            // Converts from the target currency to the target project currency, starting from the
            // already converted targetAmt.
            if (targetProjectCnyId != null && targetCnyId != null && !targetCnyId.equals(targetProjectCnyId)) {
                Long prjRatetableId = targetInfo != null ? targetInfo.getProjectRatetableId() : null;
                if (prjRatetableId != null && prjRatetableId != 0L) {
                    BigDecimal queriedPrjRate = BaseDataServiceHelper.getExchangeRate(
                            prjRatetableId, targetCnyId, targetProjectCnyId, args.getEndDate());
                    if (queriedPrjRate != null) {
                        targetProjectRate = queriedPrjRate;
                    }
                }
                targetProjectAmt = targetAmt.multiply(targetProjectRate).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
            }

            DynamicObject subEntry = subEntryCollection.addNew();
            // 规则的 carrytype 需映射到结果单的 transfertype
            String carryType = rule.getString("carrytype");
            String transferType = mapCarryTypeToTransferType(carryType);
            subEntry.set("transfertype", transferType);
            subEntry.set("targetcostobject", targetCostObjectId);
            // Asset category, asset and account are copied from the rule entry as they are,
            // whatever the transfer type.
            subEntry.set("assetcategory", rule.get("assetcategory"));
            subEntry.set("asset", rule.get("asset"));
            subEntry.set("account", rule.get("accountview"));
            subEntry.set("transferamt", transferAmt);
            subEntry.set("transferprojectamt", transferProjectAmt);
            subEntry.set("transferpercent", transferPercent);

            // 接收方信息
            subEntry.set("targetorg", targetInfo != null ? targetInfo.getOrgId() : null);
            subEntry.set("targetcostaccount", targetInfo != null ? targetInfo.getCostaccountId() : null);
            subEntry.set("targetcny", targetCnyId);
            subEntry.set("targetamt", targetAmt);
            subEntry.set("targetrate", targetRate);
            subEntry.set("targetratetable", targetInfo != null ? targetInfo.getRatetableId() : null);
            subEntry.set("targetprojectcny", targetProjectCnyId);
            subEntry.set("targetprojectamt", targetProjectAmt);
            subEntry.set("targetprojectrate", targetProjectRate);
            subEntry.set("targetprjratetable", targetInfo != null ? targetInfo.getProjectRatetableId() : null);

            // Only entries that were not skipped add to the totals and can become lastSubEntry.
            accTransferAmt = accTransferAmt.add(transferAmt);
            accTransferProjectAmt = accTransferProjectAmt.add(transferProjectAmt);
            accTargetAmt = accTargetAmt.add(targetAmt);
            accTargetProjectAmt = accTargetProjectAmt.add(targetProjectAmt);
            lastSubEntry = subEntry;
        }

        // 7. 尾差调整
        if (lastSubEntry != null) {
            BigDecimal diffTransferAmt = feeInfo.totalAmt.subtract(accTransferAmt);
            if (diffTransferAmt.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal lastTransferAmt = lastSubEntry.getBigDecimal("transferamt").add(diffTransferAmt);
                lastSubEntry.set("transferamt", lastTransferAmt);
                // 接收方金额随尾差重算
                BigDecimal lastTargetAmt = lastTransferAmt.multiply(lastSubEntry.getBigDecimal("targetrate"))
                        .setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                lastSubEntry.set("targetamt", lastTargetAmt);
                lastSubEntry.set("targetprojectamt", lastTargetAmt.multiply(lastSubEntry.getBigDecimal("targetprojectrate"))
                        .setScale(args.getAmtScale(), RoundingMode.HALF_UP));
            }

            // The project-amount residue changes only transferprojectamt. The target project
            // amount is recomputed solely in the branch above.
            BigDecimal diffTransferProjectAmt = feeInfo.totalProjectAmt.subtract(accTransferProjectAmt);
            if (diffTransferProjectAmt.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal lastTransferProjectAmt = lastSubEntry.getBigDecimal("transferprojectamt").add(diffTransferProjectAmt);
                lastSubEntry.set("transferprojectamt", lastTransferProjectAmt);
            }
        }
    }

    /**
     * 按 (element, subelement, datatype) 汇总金额。
     */
    private Map<String, ElementFeeInfo> buildElementFeeMap(List<RowX> rowList) {
        // Insertion order keeps the entry rows in the order in which their keys first appear in
        // the group.
        Map<String, ElementFeeInfo> elementFeeMap = new LinkedHashMap<>();
        for (RowX row : rowList) {
            // A null datatype becomes A, the same default the entry row uses for datatype.
            String datatype = row.getString(idxDatatype);
            if (datatype == null) {
                datatype = "A";
            }
            // A null element or subelement is concatenated as the text null by Java string
            // concatenation.
            String elementKey = row.getString(idxElement)
                    + "|" + row.getString(idxSubelement)
                    + "|" + datatype;

            // The info object is created from the first row with this key, which fixes currencyId.
            // Later rows under the key are summed whatever their currency.
            ElementFeeInfo info = elementFeeMap.computeIfAbsent(elementKey, k -> new ElementFeeInfo(row));

            BigDecimal amt = row.getBigDecimal(idxAmount);
            // Null amounts are ignored, so a key whose rows all have null amounts keeps a total of
            // zero.
            if (amt != null && amt.compareTo(BigDecimal.ZERO) != 0) {
                info.totalAmt = info.totalAmt.add(amt);
            }

            BigDecimal projectAmt = row.getBigDecimal(idxProjectamt);
            if (projectAmt != null && projectAmt.compareTo(BigDecimal.ZERO) != 0) {
                info.totalProjectAmt = info.totalProjectAmt.add(projectAmt);
            }
        }
        return elementFeeMap;
    }

    /**
     * 生成 billno、设置审核状态、保存单据。
     */
    private void saveBill(DynamicObject bill) {
        // The bill number is the first 20 hex digits of a random UUID with its dashes removed.
        bill.set("billno", UUID.randomUUID().toString().replace("-", "").substring(0, 20));
        // The bill is saved already in status C, with the current user as both creator and auditor
        // and the current time as audit date.
        bill.set("billstatus", "C");
        bill.set("creator", RequestContext.get().getCurrUserId());
        bill.set("auditor", RequestContext.get().getCurrUserId());
        bill.set("auditdate", new Date());

        // Saves only this one bill, once for each call to reduce that reaches a save.
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /**
     * Sizes the row from the result meta and puts size into column 0, the only field
     * getResultRowMeta declares.
     */
    private RowX buildResultRow(int size) {
        RowMeta resultMeta = getResultRowMeta();
        RowX row = new RowX(resultMeta.getFields().length);
        row.set(0, size);
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Returns a new meta on each call, with one IntegerType column named size.
        return new RowMeta(new Field[]{
                new Field("size", DataType.IntegerType)
        });
    }

    /**
     * 将规则分录的 carrytype 映射为 pct_feetransresult 的 transfertype：
     * ASSETCATEGORY → ASSET，ACCOUNTVIEW → ACCOUNT，空值 → WBS。
     */
    private static String mapCarryTypeToTransferType(String carryType) {
        if (carryType == null) {
            return "WBS";
        }
        switch (carryType) {
            case "ASSETCATEGORY":
                return "ASSET";
            case "ACCOUNTVIEW":
                return "ACCOUNT";
            // Values such as WBS are returned unchanged.
            default:
                // WBS 或其他值直接透传
                return carryType;
        }
    }

    /**
     * (element, subelement, datatype) 聚合后的费用数据信息。
     */
    private class ElementFeeInfo {
        /**
         * Both totals start at zero, so rows add onto zero and a key with only null or zero
         * amounts keeps zero.
         */
        BigDecimal totalAmt = BigDecimal.ZERO;
        BigDecimal totalProjectAmt = BigDecimal.ZERO;
        Long currencyId;

        /**
         * Reads the currency with idxCurrency, so field indices must already be set. reduce calls
         * initFieldIndices before building the fee map.
         */
        ElementFeeInfo(RowX row) {
            this.currencyId = row.getLong(idxCurrency);
        }
    }
}
