/*
 * Checks that every currency conversion the period's calculation relies on can actually get an
 * exchange rate. It gathers three kinds of checks. The first two are WBS and project transfer
 * pairs whose sender and receiver cost objects use different currencies. The third is each cost
 * object whose own currency differs from its project currency. The enable flag of every referenced
 * rate table is read in one query. Each check then needs a nonzero table id, enable "1" and a
 * non-null rate at the period end date. Failures get their ids resolved to numbers and names in
 * batch queries, are joined into one message, and mark the check as not passed.
 */
package kd.macc.pct.algox.calc.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.pct.algox.calc.CostObjectInfo;
import kd.macc.pct.algox.calc.TransferRelationResult;

/**
 * 未维护汇率检查
 */
public class PctNotRatetableCheckAction extends AbstractSingleCalcCheckAction {

    @Override
    protected void doCheck() {
        // The relation result comes from the context params under "transferRelationResult"; when
        // it is absent the method returns without touching the pass state.
        TransferRelationResult relationResult = (TransferRelationResult) getContext().getParams().get("transferRelationResult");
        if (relationResult == null) {
            return;
        }
        Map<Long, CostObjectInfo> coInfoMap = relationResult.getCostObjectInfoMap();
        Map<Long, Long> wbsCoMap = relationResult.getWbsCostObjectMap();
        Map<Long, Long> projCoMap = relationResult.getProjectCostObjectMap();
        // Every currency lookup below goes through this map, so with no cost object info there is
        // nothing to check.
        if (coInfoMap == null || coInfoMap.isEmpty()) {
            return;
        }

        // 第一步：收集所有候选校验对（含汇率表 ratetableId）
        List<TransferPairToCheck> pairsToCheck = new ArrayList<>();
        // WBS pairs are appended before project pairs, and that list order is the order of the
        // messages in the final result.
        collectWbsPairs(relationResult, wbsCoMap, coInfoMap, pairsToCheck);
        collectProjectPairs(relationResult, projCoMap, coInfoMap, pairsToCheck);

        // 收集成本核算对象自身本位币→项目币种的检查项
        List<ProjectCnyPairToCheck> projectCnyPairs = new ArrayList<>();
        collectProjectCnyPairs(coInfoMap, projectCnyPairs);

        if (pairsToCheck.isEmpty() && projectCnyPairs.isEmpty()) {
            return;
        }

        // 第二步：收集所有涉及的汇率表 ID，批量查启用状态
        Set<Long> ratetableIds = new HashSet<>();
        // Null or zero table ids are left out of the query; isRateAvailable rejects them before it
        // reads enableMap, so such checks always fail.
        for (TransferPairToCheck p : pairsToCheck) {
            if (p.ratetableId != null && p.ratetableId != 0L) {
                ratetableIds.add(p.ratetableId);
            }
        }
        for (ProjectCnyPairToCheck p : projectCnyPairs) {
            if (p.ratetableId != null && p.ratetableId != 0L) {
                ratetableIds.add(p.ratetableId);
            }
        }
        // One query covers every table id for all three kinds of checks, instead of one query per
        // pair.
        Map<Long, String> enableMap = queryEnableMap(ratetableIds);

        // 第三步：逐对校验汇率可用性（存在 + enable=1 + 取到具体汇率值）
        Date exchDate = getContext().getPeriodEndDate();
        List<FailedItem> failedItems = new ArrayList<>();
        // getExchangeRate is still called once per pair whose table is enabled; only the enable
        // lookup is batched.
        for (TransferPairToCheck p : pairsToCheck) {
            if (!isRateAvailable(p.ratetableId, p.fromCny, p.toCny, exchDate, enableMap)) {
                failedItems.add(FailedItem.forPair(p));
            }
        }
        for (ProjectCnyPairToCheck p : projectCnyPairs) {
            if (!isRateAvailable(p.ratetableId, p.fromCny, p.toCny, exchDate, enableMap)) {
                failedItems.add(FailedItem.forProjectCny(p));
            }
        }
        if (failedItems.isEmpty()) {
            return;
        }

        // 第四步：批量补全失败项描述
        enrichDescriptions(failedItems);

        // 按"；"拼接失败描述，统一返回
        StringBuilder sb = new StringBuilder();
        // The separator goes before every item except the first; failures A and B give "A；B".
        for (FailedItem fi : failedItems) {
            if (sb.length() > 0) {
                sb.append("；");
            }
            sb.append(fi.toConclusion());
        }
        // The pass flag is only set here, after at least one failure, so a clean run keeps
        // whatever the context already holds.
        getSingleCheckContext().setPass(false);
        getSingleCheckContext().setCheckResult(sb.toString());
    }

    // --- 收集 WBS 级别的转账校验对 ---
    private void collectWbsPairs(TransferRelationResult relationResult,
                                  Map<Long, Long> wbsCoMap,
                                  Map<Long, CostObjectInfo> coInfoMap,
                                  List<TransferPairToCheck> out) {
        // Keys are sender WBS ids and each value is the set of receiver WBS ids; a null wbsCoMap
        // makes every lookup impossible, so the method returns early.
        Map<Long, Set<Long>> wbsRelationMap = relationResult.getWbsRelationMap();
        if (wbsRelationMap == null || wbsRelationMap.isEmpty() || wbsCoMap == null) {
            return;
        }
        for (Map.Entry<Long, Set<Long>> e : wbsRelationMap.entrySet()) {
            Long senderWbsId = e.getKey();
            // A WBS with no cost object, or whose cost object has no currency, is skipped silently
            // and never reported as a failure.
            Long senderCoId = wbsCoMap.get(senderWbsId);
            if (senderCoId == null) {
                continue;
            }
            CostObjectInfo senderInfo = coInfoMap.get(senderCoId);
            if (senderInfo == null || senderInfo.getCurrencyId() == null) {
                continue;
            }
            Set<Long> receivers = e.getValue();
            if (receivers == null) {
                continue;
            }
            for (Long receiverWbsId : receivers) {
                Long receiverCoId = wbsCoMap.get(receiverWbsId);
                if (receiverCoId == null) {
                    continue;
                }
                CostObjectInfo receiverInfo = coInfoMap.get(receiverCoId);
                if (receiverInfo == null || receiverInfo.getCurrencyId() == null) {
                    continue;
                }
                // With sender currency 1 and receivers in currencies 1 and 2, only the receiver in
                // currency 2 yields a pair, checked from 1 to 2.
                if (senderInfo.getCurrencyId().equals(receiverInfo.getCurrencyId())) {
                    continue; // 同币种无需汇率
                }
                // The direction is sender currency to receiver currency, using the receiver cost
                // object's rate table; the "WBS" tag is what forPair matches to pick the WBS kind.
                out.add(new TransferPairToCheck("WBS", senderWbsId, receiverWbsId,
                        senderInfo.getCurrencyId(), receiverInfo.getCurrencyId(), receiverInfo.getRatetableId()));
            }
        }
    }

    // --- 收集项目级别的转账校验对（ratetableId 取接收方核算对象的汇率表）---
    private void collectProjectPairs(TransferRelationResult relationResult,
                                      Map<Long, Long> projCoMap,
                                      Map<Long, CostObjectInfo> coInfoMap,
                                      List<TransferPairToCheck> out) {
        // This follows the same path as collectWbsPairs, but keyed by project ids through
        // projCoMap; its "项目" tag maps to the PROJECT kind.
        Map<Long, Set<Long>> projectRelationMap = relationResult.getProjectRelationMap();
        if (projectRelationMap == null || projectRelationMap.isEmpty() || projCoMap == null) {
            return;
        }
        for (Map.Entry<Long, Set<Long>> e : projectRelationMap.entrySet()) {
            Long senderProjId = e.getKey();
            Long senderCoId = projCoMap.get(senderProjId);
            if (senderCoId == null) {
                continue;
            }
            CostObjectInfo senderInfo = coInfoMap.get(senderCoId);
            if (senderInfo == null || senderInfo.getCurrencyId() == null) {
                continue;
            }
            Set<Long> receivers = e.getValue();
            if (receivers == null) {
                continue;
            }
            for (Long receiverProjId : receivers) {
                Long receiverCoId = projCoMap.get(receiverProjId);
                if (receiverCoId == null) {
                    continue;
                }
                CostObjectInfo receiverInfo = coInfoMap.get(receiverCoId);
                if (receiverInfo == null || receiverInfo.getCurrencyId() == null) {
                    continue;
                }
                if (senderInfo.getCurrencyId().equals(receiverInfo.getCurrencyId())) {
                    continue;
                }
                out.add(new TransferPairToCheck("项目", senderProjId, receiverProjId,
                        senderInfo.getCurrencyId(), receiverInfo.getCurrencyId(), receiverInfo.getRatetableId()));
            }
        }
    }

    // --- 收集成本核算对象自身的"本位币→项目币种"校验项 ---
    private void collectProjectCnyPairs(Map<Long, CostObjectInfo> coInfoMap, List<ProjectCnyPairToCheck> out) {
        // Every cost object is checked here whether or not it takes part in any transfer relation.
        for (Map.Entry<Long, CostObjectInfo> e : coInfoMap.entrySet()) {
            CostObjectInfo info = e.getValue();
            if (info == null || info.getCurrencyId() == null || info.getProjectCurrencyId() == null) {
                continue;
            }
            if (info.getCurrencyId().equals(info.getProjectCurrencyId())) {
                continue; // 同币种无需检查
            }
            // The cost object's own currency is the source, its project currency is the target,
            // and its project rate table is used, which is separate from the table that transfer
            // pairs use.
            out.add(new ProjectCnyPairToCheck(e.getKey(), info.getCurrencyId(),
                    info.getProjectCurrencyId(), info.getProjectRatetableId()));
        }
    }

    // --- 批量查汇率表启用状态 ---
    private Map<Long, String> queryEnableMap(Set<Long> ratetableIds) {
        // An empty id set returns an empty map without a query; isRateAvailable then finds no
        // enable value for any id.
        Map<Long, String> result = new HashMap<>(ratetableIds.size());
        if (ratetableIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("id", "in", ratetableIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "PctNotRatetableCheck.enable",
                "bd_exratetable",
                "id,enable",
                new QFilter[]{filter},
                null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long id = row.getLong("id");
                // The enable value is kept as the raw string; only "1" counts as enabled, and a
                // table id with no returned row fails in the same way.
                String enable = row.getString("enable");
                if (id != null) {
                    result.put(id, enable);
                }
            }
        }
        return result;
    }

    // --- 校验某个 ratetableId 能否取到具体汇率值 ---
    private boolean isRateAvailable(Long rtId, Long fromCny, Long toCny, Date date, Map<Long, String> enableMap) {
        // The cheap checks come first, so the rate service is only called for a nonzero id whose
        // table is enabled.
        if (rtId == null || rtId == 0L) {
            return false;
        }
        if (!"1".equals(enableMap.get(rtId))) {
            return false;
        }
        BigDecimal rate = BaseDataServiceHelper.getExchangeRate(rtId, fromCny, toCny, date);
        return rate != null;
    }

    // --- 批量补全失败项的编号/名称/币种描述 ---
    private void enrichDescriptions(List<FailedItem> failedItems) {
        // The first pass sorts ids into one set per entity, so duplicates across failures collapse
        // and each entity is queried at most once.
        Set<Long> wbsIds = new HashSet<>();
        Set<Long> projIds = new HashSet<>();
        Set<Long> currencyIds = new HashSet<>();
        Set<Long> coIds = new HashSet<>();
        for (FailedItem fi : failedItems) {
            if (fi.kind == FailedItemKind.WBS) {
                if (fi.senderId != null) wbsIds.add(fi.senderId);
                if (fi.receiverId != null) wbsIds.add(fi.receiverId);
                if (fi.fromCny != null) currencyIds.add(fi.fromCny);
                if (fi.toCny != null) currencyIds.add(fi.toCny);
            } else if (fi.kind == FailedItemKind.PROJECT) {
                if (fi.senderId != null) projIds.add(fi.senderId);
                if (fi.receiverId != null) projIds.add(fi.receiverId);
                if (fi.fromCny != null) currencyIds.add(fi.fromCny);
                if (fi.toCny != null) currencyIds.add(fi.toCny);
            } else if (fi.kind == FailedItemKind.PROJECT_CNY) {
                // For PROJECT_CNY items senderId holds the cost object id and there is no
                // receiver.
                if (fi.senderId != null) coIds.add(fi.senderId);
                if (fi.fromCny != null) currencyIds.add(fi.fromCny);
                if (fi.toCny != null) currencyIds.add(fi.toCny);
            }
        }

        // 查 WBS 编号/名称
        Map<Long, String[]> wbsMap = queryNumberNameMap("bd_wbs", wbsIds);
        // 查项目编号/名称
        Map<Long, String[]> projMap = queryNumberNameMap("bd_project", projIds);
        // 查币种名称
        Map<Long, String[]> currencyMap = queryNumberNameMap("bd_currency", currencyIds);
        // 查核算对象自身的 billno/name
        Map<Long, String[]> coMap = queryCostObjectDescMap(coIds);

        // The second pass fills in the descriptions. PROJECT_CNY items leave receiverDesc null,
        // which their message never uses.
        for (FailedItem fi : failedItems) {
            if (fi.kind == FailedItemKind.WBS) {
                fi.senderDesc = describeIdNumberName(wbsMap, fi.senderId);
                fi.receiverDesc = describeIdNumberName(wbsMap, fi.receiverId);
                fi.senderCnyName = describeCurrencyName(currencyMap, fi.fromCny);
                fi.receiverCnyName = describeCurrencyName(currencyMap, fi.toCny);
            } else if (fi.kind == FailedItemKind.PROJECT) {
                fi.senderDesc = describeIdNumberName(projMap, fi.senderId);
                fi.receiverDesc = describeIdNumberName(projMap, fi.receiverId);
                fi.senderCnyName = describeCurrencyName(currencyMap, fi.fromCny);
                fi.receiverCnyName = describeCurrencyName(currencyMap, fi.toCny);
            } else if (fi.kind == FailedItemKind.PROJECT_CNY) {
                fi.senderDesc = describeCostObjectNumber(coMap, fi.senderId);
                fi.senderCnyName = describeCurrencyName(currencyMap, fi.fromCny);
                fi.receiverCnyName = describeCurrencyName(currencyMap, fi.toCny);
            }
        }
    }

    /**
     * Returns a map from id to [number, name] for any entity with those fields. An empty id set
     * skips the query, and the query name includes the entity so each lookup is labelled apart.
     */
    private Map<Long, String[]> queryNumberNameMap(String entity, Set<Long> ids) {
        Map<Long, String[]> result = new HashMap<>(ids.size());
        if (ids.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("id", "in", ids);
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "PctNotRatetableCheck." + entity,
                entity,
                "id,number,name",
                new QFilter[]{filter},
                null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long id = row.getLong("id");
                if (id != null) {
                    result.put(id, new String[]{row.getString("number"), row.getString("name")});
                }
            }
        }
        return result;
    }

    /**
     * Cost objects expose billno instead of number, so billno fills slot 0 to keep the same array
     * layout as queryNumberNameMap.
     */
    private Map<Long, String[]> queryCostObjectDescMap(Set<Long> ids) {
        Map<Long, String[]> result = new HashMap<>(ids.size());
        if (ids.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("id", "in", ids);
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "PctNotRatetableCheck.costobject",
                "cad_costobject",
                "id,billno,name",
                new QFilter[]{filter},
                null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long id = row.getLong("id");
                if (id != null) {
                    result.put(id, new String[]{row.getString("billno"), row.getString("name")});
                }
            }
        }
        return result;
    }

    /**
     * A null id gives "" and an id not found gives the id itself. Otherwise it gives "number name"
     * with nulls as empty, e.g. number "W01" with a null name gives "W01 ".
     */
    private String describeIdNumberName(Map<Long, String[]> map, Long id) {
        if (id == null) return "";
        String[] vals = map.get(id);
        if (vals == null) return String.valueOf(id);
        String number = vals[0] == null ? "" : vals[0];
        String name = vals[1] == null ? "" : vals[1];
        return number + " " + name;
    }

    /**
     * Gives only the billno, and falls back to the id when the row is missing or its billno is
     * null.
     */
    private String describeCostObjectNumber(Map<Long, String[]> map, Long id) {
        if (id == null) return "";
        String[] vals = map.get(id);
        if (vals == null) return String.valueOf(id);
        return vals[0] == null ? String.valueOf(id) : vals[0];
    }

    /**
     * Prefers the name, then the number, then the id; e.g. a null name with number "USD" gives
     * "USD".
     */
    private String describeCurrencyName(Map<Long, String[]> map, Long id) {
        if (id == null) return "";
        String[] vals = map.get(id);
        if (vals == null) return String.valueOf(id);
        return vals[1] == null ? (vals[0] == null ? String.valueOf(id) : vals[0]) : vals[1];
    }

    // --- 内部辅助类 ---

    private static class TransferPairToCheck {
        /**
         * Any value other than "WBS" becomes the PROJECT kind in FailedItem.forPair.
         */
        final String type; // "WBS" or "项目"
        final Long senderId;
        final Long receiverId;
        final Long fromCny;
        final Long toCny;
        /**
         * For both WBS and project pairs this is the receiver cost object's rate table.
         */
        final Long ratetableId;

        TransferPairToCheck(String type, Long senderId, Long receiverId,
                             Long fromCny, Long toCny, Long ratetableId) {
            this.type = type;
            this.senderId = senderId;
            this.receiverId = receiverId;
            this.fromCny = fromCny;
            this.toCny = toCny;
            this.ratetableId = ratetableId;
        }
    }

    /** 成本核算对象自身本位币→项目币种的检查项（不涉及 WBS/项目维度） */
    private static class ProjectCnyPairToCheck {
        final Long costObjectId;
        final Long fromCny;
        final Long toCny;
        final Long ratetableId;

        ProjectCnyPairToCheck(Long costObjectId, Long fromCny, Long toCny, Long ratetableId) {
            this.costObjectId = costObjectId;
            this.fromCny = fromCny;
            this.toCny = toCny;
            this.ratetableId = ratetableId;
        }
    }

    /**
     * The kind decides which id sets enrichDescriptions fills, which lookup resolves the ids, and
     * which message template toConclusion uses.
     */
    private enum FailedItemKind {
        WBS,     // WBS 级转账
        PROJECT, // 项目级转账
        PROJECT_CNY // 成本核算对象本位币→项目币种
    }

    /**
     * The ids are copied in at creation, while the four description fields stay null until
     * enrichDescriptions runs; toConclusion called earlier would show blanks for them.
     */
    private static class FailedItem {
        FailedItemKind kind;
        Long senderId;
        Long receiverId;
        Long fromCny;
        Long toCny;
        String senderDesc;
        String receiverDesc;
        String senderCnyName;
        String receiverCnyName;

        static FailedItem forPair(TransferPairToCheck p) {
            FailedItem fi = new FailedItem();
            fi.kind = "WBS".equals(p.type) ? FailedItemKind.WBS : FailedItemKind.PROJECT;
            fi.senderId = p.senderId;
            fi.receiverId = p.receiverId;
            fi.fromCny = p.fromCny;
            fi.toCny = p.toCny;
            return fi;
        }

        static FailedItem forProjectCny(ProjectCnyPairToCheck p) {
            FailedItem fi = new FailedItem();
            fi.kind = FailedItemKind.PROJECT_CNY;
            fi.senderId = p.costObjectId;
            fi.fromCny = p.fromCny;
            fi.toCny = p.toCny;
            return fi;
        }

        /**
         * Loads the localized template by key and fills its numbered placeholders; nullSafe turns
         * unresolved parts into empty text. The PROJECT_CNY template uses three arguments, not
         * four.
         */
        String toConclusion() {
            switch (kind) {
                case WBS:
                    return String.format(
                            ResManager.loadKDString(
                                    "WBS\"%1$s 币种%2$s\"与WBS\"%3$s 币种%4$s\"没有汇率关系，请先维护汇率表",
                                    "PctNotRatetableCheckAction_0", "macc-pct"),
                            nullSafe(senderDesc), nullSafe(senderCnyName),
                            nullSafe(receiverDesc), nullSafe(receiverCnyName));
                case PROJECT:
                    return String.format(
                            ResManager.loadKDString(
                                    "项目\"%1$s 币种%2$s\"与项目\"%3$s 币种%4$s\"没有汇率关系，请先维护汇率表",
                                    "PctNotRatetableCheckAction_1", "macc-pct"),
                            nullSafe(senderDesc), nullSafe(senderCnyName),
                            nullSafe(receiverDesc), nullSafe(receiverCnyName));
                case PROJECT_CNY:
                    return String.format(
                            ResManager.loadKDString(
                                    "成本核算对象\"%1$s\"的本位币\"%2$s\"与项目币种\"%3$s\"没有汇率关系，请先维护汇率表",
                                    "PctNotRatetableCheckAction_2", "macc-pct"),
                            nullSafe(senderDesc), nullSafe(senderCnyName),
                            nullSafe(receiverCnyName));
                default:
                    return "";
            }
        }

        private static String nullSafe(String s) {
            return s == null ? "" : s;
        }
    }
}
