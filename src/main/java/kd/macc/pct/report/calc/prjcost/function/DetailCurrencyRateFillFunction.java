/*
 * Extends the project currency fill with one extra step for detail rows. After the parent has
 * filled the rate table, the project currency and the project-currency amount, the row's exchrate
 * is set from the matched configuration rate. Lookup is by WBS first and by project second, the
 * same order the parent uses.
 */
package kd.macc.pct.report.calc.prjcost.function;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.macc.cad.common.utils.BigDecimalUtils;
import kd.macc.pct.report.calc.prjcost.model.CurrencyRateInfo;

/**
 * 明细数据汇率兜底补充MapFunction
 * <p>
 * 继承ProjectCurrencyRateFillFunction，仅额外兜底补充exchrate（汇率）。
 *
 */
public class DetailCurrencyRateFillFunction extends ProjectCurrencyRateFillFunction {

    private static final long serialVersionUID = 2L;

    /**
     * These stay -1 until the first map call, which resolves all three indexes from sourceRowMeta
     * at once; later rows reuse them.
     */
    private int exchrateIndex = -1;
    private int wbsIdx = -1;
    private int projectIdx = -1;

    public DetailCurrencyRateFillFunction(Map<Long, CurrencyRateInfo> currencyInfoMap, Date endPeriodDate) {
        super(currencyInfoMap, endPeriodDate);
    }

    @Override
    public RowX map(RowX rowX) {
        // 父类完成汇率表、项目币及项目币金额的兜底补充
        rowX = super.map(rowX);

        // 补充exchrate（明细专用）
        if (exchrateIndex < 0) {
            exchrateIndex = sourceRowMeta.getFieldIndex("exchrate");
            wbsIdx = sourceRowMeta.getFieldIndex("wbs");
            projectIdx = sourceRowMeta.getFieldIndex("project");
        }
        long wbsId = rowX.getLong(wbsIdx);
        long projectId = rowX.getLong(projectIdx);
        CurrencyRateInfo info = lookupCurrencyInfo(wbsId, projectId);
        // A null exchrate and a zero exchrate are both treated as empty and overwritten, while any
        // nonzero existing rate is kept; nothing changes if the configuration has no rate.
        if (info != null && info.getRate() != null
                && BigDecimal.ZERO.compareTo(BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(exchrateIndex))) == 0) {
            rowX.set(exchrateIndex, info.getRate());
        }

        return rowX;
    }

    private CurrencyRateInfo lookupCurrencyInfo(long wbsId, long projectId) {
        // 优先查WBS匹配
        CurrencyRateInfo info = null;
        // An id of 0 means the row has no WBS, so the lookup falls through to the project id; both
        // ids are keys in the same map.
        if (wbsId != 0) {
            info = getCurrencyInfoMap().get(wbsId);
        }
        // 兜底查项目匹配
        if (info == null && projectId != 0) {
            info = getCurrencyInfoMap().get(projectId);
        }
        return info;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // 输出结构与输入完全一致
        return sourceRowMeta;
    }
}
