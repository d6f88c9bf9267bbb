/*
 * Checks that each cost-calculation result handed to this check has a project currency and a
 * non-zero exchange rate. doCheck takes the result list from the context parameters and collects
 * the entries that fail. It then loads currency numbers for the local currency and the failing
 * project currencies in one query through queryNumberMap, so messages show currency numbers
 * instead of ids. Each failing entry adds one detail line, and the check is marked as not passed
 * with a count. A missing, empty or fully valid list returns without writing anything to the
 * single-check context.
 */
package kd.macc.pct.algox.cost.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.pct.algox.cost.vo.PctResultFinalResultVO;

/**
 * 汇率维护检查
 * 
 * 校验成本核算对象的汇率维护：
 * 1. 从 context.getParams 中获取核算结果列表（pctResultList）
 * 2. 项目币种为空、汇率为空或汇率为0的成本核算对象视为异常
 * 3. 存在异常时输出明细并判定检查不通过
 */
public class ExchangeRateCheck extends AbstractSingleCalcCheckAction {

    private static final Log logger = LogFactory.getLog(ExchangeRateCheck.class);

    @Override
    protected void doCheck() {
        CalcCheckContext context = getContext();

        // 从 context 参数获取核算结果列表
        @SuppressWarnings("unchecked")
        List<PctResultFinalResultVO> resultList =
                (List<PctResultFinalResultVO>) context.getParams().get("pctResultList");
        // A null or empty list leaves nothing to check, so the method returns before any database
        // query.
        if (resultList == null || resultList.isEmpty()) {
            return;
        }

        // 获取本位币
        Long localCurrencyId = context.getCurrencyId();

        // 找出异常对象：项目币种为空或汇率为空或汇率为0
        List<PctResultFinalResultVO> errorList = new ArrayList<>();
        for (PctResultFinalResultVO vo : resultList) {
            Long projectCurrency = vo.getProjectcny();
            // compareTo is used instead of equals so that a rate such as 0.00 (scale 2) also
            // counts as zero; equals would treat 0.00 and 0 as different values.
            if (CadEmptyUtils.isEmpty(projectCurrency) || vo.getExchrate() == null
                    || BigDecimal.ZERO.compareTo(vo.getExchrate()) == 0) {
                errorList.add(vo);
            }
        }

        // If every entry is valid, no currency query runs and no result is written.
        if (errorList.isEmpty()) {
            return;
        }

        // 收集需要查询编码的币种 ID
        Set<Long> currencyIds = new HashSet<>();
        // The local currency is included so that its number can appear in the exchange-rate
        // message; ids that CadEmptyUtils treats as empty are kept out of the IN filter.
        if (!CadEmptyUtils.isEmpty(localCurrencyId)) {
            currencyIds.add(localCurrencyId);
        }
        for (PctResultFinalResultVO vo : errorList) {
            if (!CadEmptyUtils.isEmpty(vo.getProjectcny())) {
                currencyIds.add(vo.getProjectcny());
            }
        }

        // 批量查询币种编码
        Map<Long, String> currencyNumberMap = queryNumberMap("bd_currency", "number", currencyIds);

        // 以货币编码形式组装错误详情
        String localCurrencyNumber = currencyNumberMap.getOrDefault(localCurrencyId, String.valueOf(localCurrencyId));
        // Both currency lookups fall back to the id as text when the id has no row in bd_currency,
        // so an unknown id 12345 prints as "12345".
        for (PctResultFinalResultVO vo : errorList) {
            // 优先使用成本核算对象编码，拿不到则回退到 ID
            String costObjectNumber =
                    vo.getCostobjectNumber() != null ? vo.getCostobjectNumber() : String.valueOf(vo.getCostobjectId());
            String msg;
            // This branch mirrors the filter above: an entry with a project currency must have
            // been caught for a null or zero rate, so it gets the message keyed
            // ExchangeRateCheck_1 instead.
            if (CadEmptyUtils.isEmpty(vo.getProjectcny())) {
                // 项目币种为空，提示用户维护项目币种
                msg = String.format(
                        ResManager.loadKDString("\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u201c%1$s\u201d\u672a\u7ef4\u62a4\u9879\u76ee\u5e01\u79cd\uff0c\u8bf7\u7ef4\u62a4\u540e\u518d\u6267\u884c\u3002", "ExchangeRateCheck_0",
                                "macc-pct"),
                        costObjectNumber);
                logger.warn("CHECK_003 \u9879\u76ee\u5e01\u79cd\u672a\u7ef4\u62a4: costObject={}", costObjectNumber);
            } else {
                String projectCurrencyNumber = currencyNumberMap.getOrDefault(vo.getProjectcny(),
                        String.valueOf(vo.getProjectcny()));
                msg = String.format(
                        ResManager.loadKDString(
                                "\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u201c%1$s\u201d\u7684\u6c47\u7387\u672a\u7ef4\u62a4\uff08\u672c\u4f4d\u5e01\uff1a\u201c%2$s\u201d\uff0c\u9879\u76ee\u5e01\u79cd\uff1a\u201c%3$s\u201d\uff09\uff0c\u8bf7\u7ef4\u62a4\u6c47\u7387\u540e\u518d\u6267\u884c\u3002",
                                "ExchangeRateCheck_1", "macc-pct"),
                        costObjectNumber, localCurrencyNumber, projectCurrencyNumber);
                logger.warn("CHECK_003 \u6c47\u7387\u672a\u7ef4\u62a4: costObject={}, localCurrency={}, projectCurrency={}", costObjectNumber,
                        localCurrencyNumber, projectCurrencyNumber);
            }

            // Each failing cost object gets exactly one detail entry, so the number of details
            // equals errorList.size().
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCheckDetailResult(msg);
            getSingleCheckContext().getCheckDetailResult().add(info);
        }

        // 设置总体结果
        String checkDesc = String.format(ResManager.loadKDString("\u5b58\u5728%s\u4e2a\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u7684\u6c47\u7387\u672a\u7ef4\u62a4\uff0c\u8bf7\u7ef4\u62a4\u6c47\u7387\u540e\u518d\u6267\u884c\u3002", "ExchangeRateCheck_2", "macc-pct"),
                errorList.size());
        // The summary is formatted with the number of failing entries; for example, three failures
        // format the count 3 into message ExchangeRateCheck_2.
        getSingleCheckContext().setCheckResult(checkDesc);
        getSingleCheckContext().setPass(false);
    }

    /**
     * 批量查询实体编码（number 字段），返回 id → number 的映射
     */
    private Map<Long, String> queryNumberMap(String entityName, String numberField, Set<Long> ids) {
        // Returns an id-to-number map for the given ids, with one query for the whole set instead
        // of one per id.
        Map<Long, String> map = new HashMap<>(ids.size());
        // An empty id set returns an empty map without a query, and callers then fall back to id
        // strings.
        if (ids.isEmpty()) {
            return map;
        }
        DataSet ds = QueryServiceHelper.queryDataSet("ExchangeRateCheck_queryNumber", entityName,
                "id," + numberField, new QFilter[] {new QFilter("id", "in", ids)}, null);
        // The finally block closes the DataSet even when reading a row throws.
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                // Ids with no matching row are simply absent from the map.
                map.put(row.getLong("id"), row.getString(numberField));
            }
        } finally {
            ds.close();
        }
        return map;
    }
}
