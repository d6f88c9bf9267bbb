/*
 * Fills gaps in cost rows from currency settings keyed by WBS or, failing that, by project. An
 * empty rate table or project currency is taken from the matched CurrencyRateInfo. When the
 * project currency had to be filled, an empty project-currency amount is derived from the original
 * amount: it is copied when the currencies match, and otherwise converted at a rate fetched from
 * the base-data exchange-rate service for the end-period date. Field indexes and the rate cache
 * live in instance fields, so they persist across all rows one instance maps. Rows without a
 * matching configuration pass through unchanged.
 */
package kd.macc.pct.report.calc.prjcost.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.utils.BigDecimalUtils;
import kd.macc.pct.report.calc.prjcost.model.CurrencyRateInfo;

/**
 * 项目币汇率表/项目币金额兜底补充MapFunction
 * 按WBS（兜底按项目）匹配币别配置，原始为空时补充汇率表（exratetable）和项目币（projectcny），
 * 项目币为兜底补充且项目币金额为空时，按原币与项目币换算项目币金额（currpjamt）。
 */
public class ProjectCurrencyRateFillFunction extends MapFunction {

    private static final Log logger = LogFactory.getLog(ProjectCurrencyRateFillFunction.class);
    private static final long serialVersionUID = 1L;

    private final Map<Long, CurrencyRateInfo> currencyInfoMap;
    private final Date endPeriodDate;
    /**
     * 汇率查询结果缓存，key 为 汇率表_原币_项目币，查不到时缓存为0。
     */
    private final Map<String, BigDecimal> rateCache = new HashMap<>(16);

    /**
     * A value of -1 marks the indexes as unresolved; the first map call fills all seven.
     */
    private int exratetableIndex = -1;
    private int projectcnyIndex = -1;
    private int wbsIndex = -1;
    private int projectIndex = -1;
    private int currencyIndex = -1;
    private int curramtIndex = -1;
    private int currpjamtIndex = -1;

    public ProjectCurrencyRateFillFunction(Map<Long, CurrencyRateInfo> currencyInfoMap, Date endPeriodDate) {
        this.currencyInfoMap = currencyInfoMap;
        this.endPeriodDate = endPeriodDate;
    }

    /**
     * This accessor lets the detail subclass repeat the same WBS-then-project lookup against this
     * map.
     */
    protected Map<Long, CurrencyRateInfo> getCurrencyInfoMap() {
        return currencyInfoMap;
    }

    @Override
    public RowX map(RowX rowX) {
        if (exratetableIndex < 0) {
            exratetableIndex = sourceRowMeta.getFieldIndex("exratetable");
            projectcnyIndex = sourceRowMeta.getFieldIndex("projectcny");
            wbsIndex = sourceRowMeta.getFieldIndex("wbs");
            projectIndex = sourceRowMeta.getFieldIndex("project");
            currencyIndex = sourceRowMeta.getFieldIndex("currency");
            curramtIndex = sourceRowMeta.getFieldIndex("curramt");
            currpjamtIndex = sourceRowMeta.getFieldIndex("currpjamt");
        }

        // 查询币别配置信息（优先查WBS匹配，兜底查项目匹配）
        long wbsId = rowX.getLong(wbsIndex);
        long projectId = rowX.getLong(projectIndex);
        CurrencyRateInfo info = null;
        // A WBS entry takes precedence, and the project entry is used only when there is no WBS id
        // or no entry for it.
        if (wbsId != 0) {
            info = currencyInfoMap.get(wbsId);
        }
        if (info == null && projectId != 0) {
            info = currencyInfoMap.get(projectId);
        }
        if (info == null) {
            return rowX;
        }

        // 1. 填充exratetable字段（仅当原始为空时）

        Long srcExrateTable = rowX.getLong(exratetableIndex);
        // Null and 0 both count as empty, and a configured 0 or null table is never written.
        if ((srcExrateTable == null || srcExrateTable == 0) && info.getExrateTable() != null && info.getExrateTable() != 0) {
            rowX.set(exratetableIndex, info.getExrateTable());
        }

        // 2. 原始为空时填充projectcny，并计算为空的项目币金额

        Long srcProjectCny = rowX.getLong(projectcnyIndex);
        // This flag is taken before any filling, so the amount is derived only for rows whose
        // project currency was originally empty; rows that already had one keep currpjamt as it
        // is.
        boolean projectCnyWasEmpty = (srcProjectCny == null || srcProjectCny == 0);
        if (projectCnyWasEmpty && info.getCurrency() != null && info.getCurrency() != 0) {
            rowX.set(projectcnyIndex, info.getCurrency());
            srcProjectCny = info.getCurrency();
        }
        if (projectCnyWasEmpty) {
            BigDecimal curramt = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(curramtIndex));
            BigDecimal currpjamt = rowX.getBigDecimal(currpjamtIndex);
            // The amount is computed only when currpjamt is null or zero and curramt is nonzero,
            // so a zero original amount leaves currpjamt untouched.
            if ((currpjamt == null || currpjamt.compareTo(BigDecimal.ZERO) == 0)
                    && curramt.compareTo(BigDecimal.ZERO) != 0) {
                if (srcProjectCny != null && srcProjectCny != 0) {
                    Long srcCurrency = rowX.getLong(currencyIndex);
                    if (srcCurrency != null && srcCurrency != 0) {
                        // When the currencies match, the original amount is copied without any
                        // rounding.
                        if (srcCurrency.equals(srcProjectCny)) {
                            rowX.set(currpjamtIndex, curramt);
                        } else {
                            fillProjectAmtByRate(rowX, curramt, srcCurrency, srcProjectCny, info);
                        }
                    }
                }
            }
        }

        return rowX;
    }

    private void fillProjectAmtByRate(RowX rowX, BigDecimal curramt,
                                      Long srcCurrency, Long srcProjectCny, CurrencyRateInfo info) {
        // Reading the field again picks up a rate table filled in step 1; without a table, no
        // conversion is tried.
        Long exrateTable = rowX.getLong(exratetableIndex);
        if (exrateTable == null || exrateTable == 0) {
            return;
        }
        // 按 汇率表_原币_项目币 缓存汇率查询结果
        String rateKey = exrateTable + "_" + srcCurrency + "_" + srcProjectCny;
        BigDecimal rate = rateCache.get(rateKey);
        if (rate == null) {
            if (endPeriodDate != null) {
                rate = BaseDataServiceHelper.getExchangeRate(exrateTable, srcCurrency, srcProjectCny, endPeriodDate);
            }
            // A missing rate is cached as 0, so later rows with the same key skip the service
            // call. A null endPeriodDate also caches 0.
            rateCache.put(rateKey, rate != null ? rate : BigDecimal.ZERO);
        }
        if (rate == null || BigDecimal.ZERO.compareTo(rate) == 0) {
            return;
        }
        // Scale defaults to 2 when the configuration has no precision. Example: 100.005 × rate 7 =
        // 700.035, which rounds HALF_UP to 700.04.
        int precision = info.getAmtprecision() != null ? info.getAmtprecision().intValue() : 2;
        rowX.set(currpjamtIndex, curramt.multiply(rate).setScale(precision, RoundingMode.HALF_UP));
    }

    /**
     * The result schema is the input schema, because only existing fields are filled.
     */
    @Override
    public RowMeta getResultRowMeta() {
        // 结果结构与输入一致
        return sourceRowMeta;
    }
}
