/*
 * Checks that every percentage-carried cost object in a transfer run has a carry-over rate.
 * doCheck reads the result list from the check context's params and keeps the rows whose carry
 * method is PERCENT and whose rate is null. It looks up project and WBS numbers in two batch
 * lookups through queryNumberMap, then adds one detail message per failing row and marks the whole
 * check as failed, giving a count. An absent or empty list, or no failing row, leaves the check
 * result untouched.
 */
package kd.macc.pct.algox.cost.check;

import java.util.ArrayList;
import java.util.Collections;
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
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.pct.algox.cost.vo.PctResultFinalResultVO;

/**
 * 项目成本结转 - 成本比例确认校验
 * <p>
 * 校验比例结转的成本计算对象是否获取到比例值。当比例结转的成本对象未获取到比例值时，
 * 提示用户无法执行对应类型的费用结转。
 * </p>
 * <p>
 * <b>仅校验范围：</b>仅针对比例结转（费用结转方式 = PERCENT）的成本对象，
 * 比例值不为空才说明获取成功。
 * </p>
 *
 */
public class CostTransRatioCheck extends AbstractSingleCalcCheckAction {

    private static final Log logger = LogFactory.getLog(CostTransRatioCheck.class);

    @Override
    protected void doCheck() {
        @SuppressWarnings("unchecked")
        List<PctResultFinalResultVO> resultList = (List<PctResultFinalResultVO>) getContext().getParams()
                .get(CostTransCheckConstants.PARAM_RESULT_LIST);

        if (resultList == null || resultList.isEmpty()) {
            return;
        }

        // 1. 收集比例结转但未获取比例的记录
        List<PctResultFinalResultVO> errorList = new ArrayList<>();
        for (PctResultFinalResultVO vo : resultList) {
            // The constant is the receiver of equals, so a row with a null carry method is skipped
            // rather than throwing.
            if (!CostTransCheckConstants.COST_CARRY_PERCENT.equals(vo.getCostcarrymethod())) {
                continue;
            }

            // Only a null rate counts as missing; a rate of zero passes this check.
            if (vo.getCarryoverRate() == null) {
                errorList.add(vo);
            }
        }

        if (errorList.isEmpty()) {
            return;
        }

        // 2. 按类型分别收集ID（优化：避免收集Null值）
        Set<Long> projectIds = new HashSet<>();
        Set<Long> wbsIds = new HashSet<>();
        // Empty ids are left out so the IN filters carry only real keys, and the sets collapse
        // duplicates across rows.
        for (PctResultFinalResultVO vo : errorList) {
            if (!CadEmptyUtils.isEmpty(vo.getProjectId())) {
                projectIds.add(vo.getProjectId());
            }
            if (!CadEmptyUtils.isEmpty(vo.getWbsId())) {
                wbsIds.add(vo.getWbsId());
            }
        }
        // Project numbers are requested even for an empty set; queryNumberMap answers that with an
        // empty map and runs no query.
        Map<Long, String> projectNumberMap = queryNumberMap("bd_project", "number", projectIds);
        Map<Long, String> wbsNumberMap = wbsIds.isEmpty() ? Collections.emptyMap() // wbs为空情况
                : queryNumberMap("bd_wbs", "number", wbsIds);

        // 3. 批量添加详细错误信息
        for (PctResultFinalResultVO vo : errorList) {
            // 3.1 获取实体中的计算对象编号和项目号
            String costObjectNumber = vo.getCostobjectNumber() != null ? vo.getCostobjectNumber()
                    : String.valueOf(vo.getCostobjectId());
            // Each label falls back to the raw id as text when no number is found; for example,
            // project 1001 missing from bd_project shows as “1001”, and a null project id shows as
            // “null”. The cost object number falls back to its id the same way.
            String projectNumber = projectNumberMap.getOrDefault(vo.getProjectId(),
                    String.valueOf(vo.getProjectId()));

            // 3.2 判断是否有WBS号（按类型区分错误信息）
            String msg;
            // Rows without a WBS use the two-value message; rows with one add the WBS number as a
            // third value.
            if (CadEmptyUtils.isEmpty(vo.getWbsId())) {
                // 情况1：无WBS号
                msg = String.format(ResManager.loadKDString(
                        "成本核算对象“%1$s”项目号“%2$s”未获取到收入确认比例，请确认后再执行。",
                        "CostTransRatioCheck_0", "macc-pct"),
                        costObjectNumber, projectNumber);
            } else {
                // 情况2：有WBS号
                String wbsNumber = wbsNumberMap.getOrDefault(vo.getWbsId(),
                        String.valueOf(vo.getWbsId()));
                msg = String.format(ResManager.loadKDString(
                        "成本核算对象“%1$s”项目号“%2$s”WBS号“%3$s”未获取到收入确认比例，请确认后再执行。",
                        "CostTransRatioCheck_1", "macc-pct"),
                        costObjectNumber, projectNumber, wbsNumber);
            }

            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCheckDetailResult(msg);
            getSingleCheckContext().getCheckDetailResult().add(info);

            // 记录日志
            logger.warn("CHECK_001 未取到收入确认比例: costObject={}, project={}, wbs={}",
                    costObjectNumber, projectNumber,
                    CadEmptyUtils.isEmpty(vo.getWbsId()) ? "" : wbsNumberMap.getOrDefault(vo.getWbsId(), ""));
        }

        // 4. 统一设置校验结果
        String checkDesc = String.format(ResManager.loadKDString(
                "存在%s个成本核算对象未取到收入确认比例，请确认后再执行。",
                "CostTransRatioCheck_2", "macc-pct"),
                errorList.size());

        // This point is reached only when errorList is non-empty, and the summary carries its
        // size; for example, three failing rows give “存在3个…”, and pass is set to false once for
        // the whole check.
        getSingleCheckContext().setCheckResult(checkDesc);
        getSingleCheckContext().setPass(false);
    }

    /**
     * 批量查询编号映射表
     *
     * @param entityName  实体名称
     * @param numberField 编号字段名（如 "number"）
     * @param ids         ID集合
     * @return ID到编号的映射表
     */
    private Map<Long, String> queryNumberMap(String entityName, String numberField, Set<Long> ids) {
        // 初始化容量为实际数量，避免动态扩展开销
        Map<Long, String> map = new HashMap<>(ids.size());

        if (ids.isEmpty()) {
            return map;
        }

        // One query fetches id and the number field for all ids; ids with no matching row stay
        // absent from the map, which the callers cover with their id fallbacks.
        DataSet ds = QueryServiceHelper.queryDataSet("CostTransRatioCheck_queryNumber", entityName, "id," + numberField,
                new QFilter[]{new QFilter("id", "in", ids)}, null);
        // The data set is closed in finally, so it is released even if reading a row throws.
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                map.put(row.getLong("id"), row.getString(numberField));
            }
        } finally {
            ds.close();
        }
        return map;
    }
}
