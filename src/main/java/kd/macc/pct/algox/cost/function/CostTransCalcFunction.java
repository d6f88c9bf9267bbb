/*
 * Computes project cost carry-over for one cost object group per reduce call and saves the result
 * as an audited pct_costtranresult bill. Each row, typically one element and subelement pair, gets
 * updated cumulative, carried-over and ending amounts in both amounts and CNY amounts, written
 * back into the row in place. Settings come from costObjectVoMap using the first row's cost
 * object. Bill numbers are taken from the shared preFetchedBillNos queue across calls. A group
 * whose carry amounts are all zero produces only a warning record and no bill.
 */
package kd.macc.pct.algox.cost.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.pct.algox.cost.CostTransCalcArgs;
import kd.macc.pct.algox.cost.vo.PctResultFinalResultVO;

/**
 * 项目成本结转核算Function
 * 按成本核算对象分组计算项目成本结转
 *
 */
public class CostTransCalcFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(CostTransCalcFunction.class);

    /**
     * Per-object settings: carry method, rate, CNY scale and project data. A missing entry still
     * lets rows be computed in non-percent mode but prevents any bill from being saved.
     */
    private final Map<Long, PctResultFinalResultVO> costObjectVoMap;
    private final CostTransCalcArgs args;
    /** 预取的单据号队列；为空时回退到 ID.genStringId() */
    private final Queue<String> preFetchedBillNos;

    public CostTransCalcFunction(Map<Long, PctResultFinalResultVO> costObjectVoMap,
                                  CostTransCalcArgs args,
                                  Queue<String> preFetchedBillNos) {
        this.costObjectVoMap = costObjectVoMap;
        this.args = args;
        this.preFetchedBillNos = preFetchedBillNos;
    }

    /**
     * The output layout equals the input because reduce only overwrites existing fields.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // Filled from the first row only, so every row in a group is treated with that row's cost
        // object settings.
        Long costobjectId = null;
        PctResultFinalResultVO vo = null;
        BigDecimal carryoverRate = null;
        boolean isPercentMode = false;
        int amtScale = args.getAmtScale();
        int cnyAmtScale = amtScale;

        List<RowX> rowList = new ArrayList<>();
        for (RowX row : rows) {
            if (costobjectId == null) {
                costobjectId = row.getLong(sourceRowMeta.getFieldIndex("costobject"));
                vo = costObjectVoMap.get(costobjectId);
                String costcarrymethod = vo != null ? vo.getCostcarrymethod() : null;
                carryoverRate = vo != null ? vo.getCarryoverRate() : null;
                isPercentMode = "PERCENT".equals(costcarrymethod);

                // Percent mode with no configured rate uses zero, which makes comamt the negative
                // of the amount already carried.
                if (isPercentMode && carryoverRate == null) {
                    carryoverRate = BigDecimal.ZERO;
                }

                cnyAmtScale = vo != null ? vo.getCnyAmtScale() : amtScale;
            }

            BigDecimal startamt = getBd(row, "startamt");
            BigDecimal curramt = getBd(row, "curramt");
            BigDecimal oldCurrsumamt = getBd(row, "currsumamt");
            BigDecimal oldComsumamt = getBd(row, "comsumamt");
            BigDecimal startcnyamt = getBd(row, "startcnyamt");
            BigDecimal currcnyamt = getBd(row, "currcnyamt");
            BigDecimal oldCurrsumcnyamt = getBd(row, "currsumcnyamt");
            BigDecimal oldComsumcnyamt = getBd(row, "comsumcnyamt");

            // Cumulative amounts are written before the percent branch, which re-reads them, so
            // the rate applies to the new total including this period.
            row.set(sourceRowMeta.getFieldIndex("currsumamt"),
                    oldCurrsumamt.add(curramt).setScale(amtScale, RoundingMode.HALF_UP));
            row.set(sourceRowMeta.getFieldIndex("currsumcnyamt"),
                    oldCurrsumcnyamt.add(currcnyamt).setScale(cnyAmtScale, RoundingMode.HALF_UP));

            BigDecimal comamt;
            BigDecimal comcnyamt;

            // Example: old currsum 100, curr 50, rate 0.4, old comsum 20. The new currsum is 150,
            // comamt is 150*0.4-20=40, and comsum becomes 60.
            if (isPercentMode) {
                BigDecimal currsumamt = getBd(row, "currsumamt");
                BigDecimal currsumcnyamt = getBd(row, "currsumcnyamt");
                comamt = currsumamt.multiply(carryoverRate)
                        .subtract(oldComsumamt).setScale(amtScale, RoundingMode.HALF_UP);
                comcnyamt = currsumcnyamt.multiply(carryoverRate)
                        .subtract(oldComsumcnyamt).setScale(cnyAmtScale, RoundingMode.HALF_UP);
            } else {
                // Non-percent mode carries the whole opening plus current amount. For example,
                // start 30 and curr 50 give comamt 80, so endamt ends at 0.
                comamt = startamt.add(curramt).setScale(amtScale, RoundingMode.HALF_UP);
                comcnyamt = startcnyamt.add(currcnyamt).setScale(cnyAmtScale, RoundingMode.HALF_UP);
            }

            row.set(sourceRowMeta.getFieldIndex("comamt"), comamt);
            row.set(sourceRowMeta.getFieldIndex("comcnyamt"), comcnyamt);

            row.set(sourceRowMeta.getFieldIndex("comsumamt"),
                    oldComsumamt.add(comamt).setScale(amtScale, RoundingMode.HALF_UP));
            row.set(sourceRowMeta.getFieldIndex("comsumcnyamt"),
                    oldComsumcnyamt.add(comcnyamt).setScale(cnyAmtScale, RoundingMode.HALF_UP));

            // The ending balance is start plus current minus this period's carry. In the percent
            // example with start 0, it is 0+50-40=10.
            row.set(sourceRowMeta.getFieldIndex("endamt"),
                    startamt.add(curramt).subtract(comamt).setScale(amtScale, RoundingMode.HALF_UP));
            row.set(sourceRowMeta.getFieldIndex("endcnyamt"),
                    startcnyamt.add(currcnyamt).subtract(comcnyamt).setScale(cnyAmtScale, RoundingMode.HALF_UP));

            rowList.add(row);
        }

        // An empty group has no cost object, so nothing is saved.
        if (costobjectId == null) {
            return;
        }

        saveCostTransResult(costobjectId, vo, rowList);
    }

    private void saveCostTransResult(Long costobjectId, PctResultFinalResultVO vo, List<RowX> rowList) {
        // No settings or no rows means no bill and no warning.
        if (vo == null || rowList.isEmpty()) {
            return;
        }

        // A single row with a non-zero carry in either currency is enough to generate the bill.
        boolean allZero = true;
        for (RowX row : rowList) {
            BigDecimal comactamt = getBd(row, "comamt");
            BigDecimal comactcnyamt = getBd(row, "comcnyamt");
            if (comactamt.compareTo(BigDecimal.ZERO) != 0 || comactcnyamt.compareTo(BigDecimal.ZERO) != 0) {
                allZero = false;
                break;
            }
        }

        if (allZero) {
            String costobjectNumber = vo.getCostobjectNumber();
            if (costobjectNumber == null) {
                costobjectNumber = String.valueOf(costobjectId);
            }
            String warnMsg = String.format(
                    ResManager.loadKDString("成本核算对象“%s”不存在费用结转，未生成项目成本结转单。",
                            "CostTransCalcFunction_0", "macc-pct"),
                    costobjectNumber);
            // Records the warning against the level entry and skips bill creation for this object.
            CostTransCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(), 0L, warnMsg, "1");
            logger.info("成本核算对象[{}]结转金额全部为0，跳过生成完工成本结转单", costobjectNumber);
            return;
        }

        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pct_costtranresult");

        // Each saved bill consumes one queued number. A null or exhausted queue falls back to a
        // generated id.
        String billNo = preFetchedBillNos != null ? preFetchedBillNos.poll() : null;
        if (billNo != null) {
            bill.set("billno", billNo);
        } else {
            bill.set("billno", ID.genStringId());
        }
        bill.set("org", args.getOrgId());
        bill.set("costaccount", args.getCostAccountId());
        bill.set("period", args.getPeriodId());
        bill.set("costobject", costobjectId);
        bill.set("project", vo.getProjectId());
        bill.set("wbs", vo.getWbsId());
        bill.set("bookdate", args.getEndDate());
        bill.set("currency", args.getCurrencyId());
        bill.set("projectcny", vo.getProjectcny());
        bill.set("exratetable", vo.getExratetable());
        bill.set("exchrate", vo.getExchrate());
        bill.set("lastcalcperiod", vo.getLastCalcPeriodId());
        // The bill is saved directly in status "C" with the current user and time as creator,
        // modifier and auditor.
        bill.set("billstatus", "C");

        Long userId = RequestContext.getOrCreate().getCurrUserId();
        Date now = TimeServiceHelper.now();
        bill.set("creator_id", userId);
        bill.set("createtime", now);
        bill.set("modifier_id", userId);
        bill.set("modifytime", now);
        bill.set("auditor_id", userId);
        bill.set("auditdate", now);

        // One entry is added per computed row, in group order.
        DynamicObjectCollection entryCollection = bill.getDynamicObjectCollection("entryentity");
        for (RowX row : rowList) {
            DynamicObject entryRow = entryCollection.addNew();
            entryRow.set("element", row.getLong(sourceRowMeta.getFieldIndex("element")));
            entryRow.set("subelement", row.getLong(sourceRowMeta.getFieldIndex("subelement")));
            entryRow.set("costcarrymethod", vo.getCostcarrymethod());
            entryRow.set("planamt", getBd(row, "planamt"));
            entryRow.set("plancnyamt", getBd(row, "plancnyamt"));
            // The stored rate is the configured value and may be null even though the percent
            // calculation used zero.
            entryRow.set("currrate", vo.getCarryoverRate());
            entryRow.set("startamt", getBd(row, "startamt"));
            entryRow.set("startcnyamt", getBd(row, "startcnyamt"));
            entryRow.set("curramt", getBd(row, "curramt"));
            entryRow.set("currcnyamt", getBd(row, "currcnyamt"));
            entryRow.set("currsumamt", getBd(row, "currsumamt"));
            entryRow.set("currsumcnyamt", getBd(row, "currsumcnyamt"));
            entryRow.set("comamt", getBd(row, "comamt"));
            entryRow.set("comcnyamt", getBd(row, "comcnyamt"));
            // The actual carry fields receive the same values as the computed carry.
            entryRow.set("comactamt", getBd(row, "comamt"));
            entryRow.set("comactcnyamt", getBd(row, "comcnyamt"));
            entryRow.set("comsumamt", getBd(row, "comsumamt"));
            entryRow.set("comsumcnyamt", getBd(row, "comsumcnyamt"));
            entryRow.set("endamt", getBd(row, "endamt"));
            entryRow.set("endcnyamt", getBd(row, "endcnyamt"));
        }

        SaveServiceHelper.save(new DynamicObject[]{bill});
        logger.info("保存项目成本结转单完成，成本核算对象：{}", costobjectId);
    }

    /**
     * 安全获取BigDecimal字段值
     */
    private BigDecimal getBd(RowX row, String fieldName) {
        // Returns zero when the field is absent from the row layout or holds null, so plan amounts
        // and other optional fields never break the arithmetic.
        int idx = sourceRowMeta.getFieldIndex(fieldName, false);
        if (idx < 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal val = row.getBigDecimal(idx);
        return val == null ? BigDecimal.ZERO : val;
    }
}
