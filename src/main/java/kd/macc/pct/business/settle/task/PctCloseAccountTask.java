/*
 * Runs the period-advance (close account) settlement step for one cost account. It loads the check
 * items for the pct_closeaccount calc type and, if calcparam names a calscheme, narrows them to
 * the items ticked in that query scheme. It runs those items through PctCloseAccountCheckExecutor
 * and calls PctCloseAccountService.closeAccount only when no failed check has level "2". Once the
 * checks have run, each outcome (error, close failure or success) writes a record through
 * PctCloseAccountLogService tied to the check result id. The scheme helpers return null on any
 * problem, which means no scheme filtering rather than failure.
 */
package kd.macc.pct.business.settle.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.settle.AbstractSettleTask;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.pct.formplugin.closeaccount.PctCloseAccountCheckExecutor;
import kd.macc.pct.formplugin.closeaccount.PctCloseAccountLogService;
import kd.macc.pct.formplugin.closeaccount.PctCloseAccountService;

/**
 * 结账期间推进-推进期间
 * <p>
 * 执行结账合法性检查，检查通过后执行结账期间推进。
 */
public class PctCloseAccountTask extends AbstractSettleTask {

    private static final Log log = LogFactory.getLog(PctCloseAccountTask.class);

    /** 计算类型：结账期间推进 */
    private static final String CALC_TYPE = "pct_closeaccount";
    /** 日志实体 */
    private static final String LOG_ENTITY = "pct_closeaccountlog";
    /** 结账期间推进实体 */
    private static final String CLOSEACCOUNT_ENTITY = "pct_closeaccount";
    /** 查询方案实体 */
    private static final String SCHEME_ENTITY = "cad_query_scheme";

    @Override
    public CalcSettleResult doExecute() {

        Long costAccountId = context.getCostaccountId();
        Long orgId = context.getOrgId();
        Long periodId = context.getPeriodId();
        String appnum = context.getAppnum();

        // 加载该计算类型下的所有检查项
        DynamicObjectCollection checkItems;
        // If loading fails the step returns a failure carrying the exception message as detail; no
        // checks run and no close log record is written.
        try {
            checkItems = CalcCheckHelper.getCheckItems(CALC_TYPE, null, appnum);
        } catch (Exception e) {
            log.error("加载结账检查项失败，costAccountId={}", costAccountId, e);
            return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                    ResManager.loadKDString("加载检查项失败，请查看日志。", "PctCloseAccountTask_0", "macc-pct"),
                    e.getMessage());
        }

        // 提取启用的检查项ID
        List<Long> enabledCheckItemIds = extractCheckItemIds(checkItems);

        // 查询方案过滤：获取 schemeId，查询方案数据，按方案中已选检查项再次过滤
        Long schemeId = getSchemeIdFromCalcParam();
        // A missing or zero scheme id leaves every enabled item in place.
        if (schemeId != null && schemeId != 0L) {
            List<Long> schemeCheckItemIds = getSchemeCheckItemIds(schemeId);
            // A null or empty scheme list leaves the enabled list untouched, so a scheme with
            // nothing ticked does not switch off all checks. Otherwise only the intersection
            // survives: enabled {1,2,3} with ticked {2,3,4} keeps {2,3}.
            if (schemeCheckItemIds != null && !schemeCheckItemIds.isEmpty()) {
                Set<Long> schemeIdSet = new HashSet<>(schemeCheckItemIds);
                enabledCheckItemIds.retainAll(schemeIdSet);
                // The enabled count in this message is recomputed from checkItems because
                // enabledCheckItemIds has already been narrowed.
                log.info("结账方案过滤检查项，schemeId={}，方案选中{}项，启用{}项，交集{}项",
                        schemeId, schemeCheckItemIds.size(),
                        extractCheckItemIds(checkItems).size(),
                        enabledCheckItemIds.size());
            }
        }

        // 创建结账检查报告上下文
        CalcCheckContext checkContext = PctCloseAccountCheckExecutor.buildCalcCheckContext(
                orgId, costAccountId, periodId, appnum);

        // 执行检查
        List<PctCloseAccountCheckExecutor.CheckResult> results =
                PctCloseAccountCheckExecutor.executeChecks(checkContext, enabledCheckItemIds, appnum);

        // The check result id is read only after executeChecks and is passed to every createLog
        // call below.
        Long checkTaskId = checkContext.getCheckResultId();

        // 检查结果
        boolean hasError = false;
        boolean hasWarn = false;
        StringBuilder errorMsg = new StringBuilder();

        // Passed checks are ignored; a failure with level "2" is blocking and adds a line
        // "name：message" to errorMsg, while a failure at any other level only counts as a warning.
        for (PctCloseAccountCheckExecutor.CheckResult r : results) {
            if (!r.isPassed()) {
                if ("2".equals(r.getLevel())) {
                    hasError = true;
                    errorMsg.append(r.getItemName()).append("：").append(r.getMessage()).append("\n");
                } else {
                    hasWarn = true;
                }
            }
        }

        // On a blocking error the log record is written as unsuccessful and the step fails with
        // the collected messages as detail; closeAccount is not called.
        if (hasError) {
            // 有错误，创建实时日志
            PctCloseAccountLogService.createLog(costAccountId, periodId,
                    "closeaccount", false, checkTaskId);
            log.warn("结账合法性检查不通过，costAccountId={}，错误：{}", costAccountId, errorMsg);
            CalcSettleResult result = getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                    ResManager.loadKDString("合法性检查不通过，请查看检查报告。",
                            "PctCloseAccountTask_1", "macc-pct"), errorMsg.toString());
            result.setJumpPages(getSourcePageParam());
            return result;
        }

        // Warnings are only logged, and closing continues.
        if (hasWarn) {
            log.info("结账合法性检查存在告警，自动继续，costAccountId={}", costAccountId);
        }

        // 检查通过，执行结账期间推进
        try {
            // Only this context's cost account is passed, as a one-element list.
            PctCloseAccountService.closeAccount(Collections.singletonList(costAccountId));
        } catch (Exception e) {
            // 推进失败，创建实时日志
            PctCloseAccountLogService.createLog(costAccountId, periodId,
                    "closeaccount", false, checkTaskId);
            log.error("结账期间推进失败，costAccountId={}", costAccountId, e);
            // The close failure is logged as unsuccessful against the same check result id, and
            // the exception message becomes the failure detail.
            return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                    ResManager.loadKDString("结账失败，请查看日志。", "PctCloseAccountTask_2", "macc-pct"),
                    e.getMessage());
        }

        // 推进成功，创建实时日志
        PctCloseAccountLogService.createLog(costAccountId, periodId,
                "closeaccount", true, checkTaskId);

        // 返回成功
        CalcSettleResult result = new CalcSettleResult();
        // Success is reported only after closeAccount returned and the success log record was
        // written.
        result.setStatus(CalcSettleEnum.SETTLESUB_SUCC.getValue());
        result.getJumpPages().addAll(getSourcePageParam());
        return result;
    }

    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        // The log list page is filtered only by a one-element costAccountIds list; org and period
        // are not passed.
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("结账日志", "PctCloseAccountTask_3", "macc-pct"));
        page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        page.setSourcepage(LOG_ENTITY);

        Map<String, Object> param = new HashMap<>(4);
        param.put("costAccountIds", Collections.singletonList(context.getCostaccountId()));
        page.setParam(param);

        return Collections.singletonList(page);
    }

    /**
     * 从检查项集合中提取启用的检查项ID
     *
     * @param checkItems 检查项集合
     * @return 检查项ID列表
     */
    private List<Long> extractCheckItemIds(DynamicObjectCollection checkItems) {
        // A mutable ArrayList is returned because doExecute calls retainAll on it; null or empty
        // input yields an empty list, and null or zero ids are skipped.
        List<Long> ids = new ArrayList<>();
        if (checkItems == null || checkItems.isEmpty()) {
            return ids;
        }
        for (DynamicObject item : checkItems) {
            Long checkItemId = item.getLong("checkitemid");
            if (checkItemId != null && checkItemId != 0L) {
                ids.add(checkItemId);
            }
        }
        return ids;
    }

    /**
     * 从context的calcparam解析查询方案ID
     *
     * @return 方案ID，未选择方案返回null
     */
    private Long getSchemeIdFromCalcParam() {
        // An empty calcparam or a missing calscheme key gives null, and malformed JSON is logged
        // and also gives null, so a bad parameter turns filtering off instead of failing the step.
        String calcParam = context.getCalcparam();
        if (StringUtils.isEmpty(calcParam)) {
            return null;
        }
        try {
            JSONObject paramJs = JSON.parseObject(calcParam);
            return paramJs.getLong("calscheme");
        } catch (Exception e) {
            log.warn("解析calcparam获取方案ID失败", e);
            return null;
        }
    }

    /**
     * 查询方案中已选中的检查项ID列表
     * <p>
     * 方案实体为 cad_query_scheme，字段 formid=pct_closeaccount，schemestr_tag 存储检查项选择JSON。
     * </p>
     *
     * @param schemeId 查询方案ID
     * @return 方案中已选中的检查项ID列表，null表示方案不存在或数据异常（不过滤）
     */
    private List<Long> getSchemeCheckItemIds(Long schemeId) {
        if (schemeId == null || schemeId == 0L) {
            return null;
        }

        // 查询方案实体
        QFilter filter = new QFilter("id", "=", schemeId);
        // Only id, formid and schemestr_tag are fetched; a missing scheme gives null, which means
        // no filtering.
        DynamicObject schemeObj = QueryServiceHelper.queryOne(SCHEME_ENTITY,
                "id,formid,schemestr_tag", filter.toArray());
        if (schemeObj == null) {
            log.warn("结账方案不存在，schemeId={}", schemeId);
            return null;
        }

        // 校验实体是否匹配
        String formId = schemeObj.getString("formid");
        // A scheme saved for another form is ignored rather than used to filter this calc type's
        // items.
        if (!CALC_TYPE.equals(formId)) {
            log.info("结账方案实体不匹配，schemeId={}，formid={}", schemeId, formId);
            return null;
        }

        // 解析 schemestr_tag：toDynamicObject 解析 {"custfilters":"..."}，
        // 然后从 custfilters 中取 "entrycheckitem" 分录集合
        String schemeStr = schemeObj.getString("schemestr_tag");
        if (StringUtils.isEmpty(schemeStr)) {
            log.warn("结账方案数据为空，schemeId={}", schemeId);
            return null;
        }

        // Any deserialization or field error returns null, which the caller treats as no
        // filtering.
        try {
            // toDynamicObject 将 {"custfilters":"..."} 反序列化，返回 custfilters 的 DynamicObject
            DynamicObject schemeSrcDyn = toDynamicObject(schemeStr, CALC_TYPE);
            // 从 custfilters DynamicObject 中取检查项分录
            DynamicObjectCollection checkItems =
                    schemeSrcDyn.getDynamicObjectCollection("entrycheckitem");
            List<Long> checkItemIds = new ArrayList<>();
            for (DynamicObject item : checkItems) {
                // Only entries with ischeck set contribute, and the id comes from the checkitem
                // reference; null or zero ids are dropped.
                if (item.getBoolean("ischeck")) {
                    Long checkItemId = item.getLong("checkitem.id");
                    if (checkItemId != null && checkItemId != 0L) {
                        checkItemIds.add(checkItemId);
                    }
                }
            }
            return checkItemIds;
        } catch (Exception e) {
            log.error("解析结账方案失败，schemeId={}", schemeId, e);
            return null;
        }
    }

    /**
     * 将方案JSON字符串转为DynamicObject
     * <p>
     * schemestr_tag 存储格式为 {"custfilters":"<实体序列化JSON>"}，
     * 需要取 custfilters 后再反序列化。
     * </p>
     *
     * @param schemeJson 方案JSON字符串
     * @param entityId   实体标识
     * @return 反序列化后的 DynamicObject
     */
    private DynamicObject toDynamicObject(String schemeJson, String entityId) {
        // The pct_closeaccount entity type drives the binder, so the custfilters payload is read
        // as an object of that entity, including its entrycheckitem entries.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityId);
        // The only caller rejects empty strings first, so this blank-object branch is not reached
        // from there.
        if (StringUtils.isEmpty(schemeJson)) {
            return new DynamicObject(type);
        }
        Map<String, Object> filterMap = (Map<String, Object>) SerializationUtils
                .fromJsonString(schemeJson, HashMap.class);
        // The outer JSON is a map whose custfilters value is itself a serialized entity string, so
        // it is deserialized a second time.
        String custfilters = (String) filterMap.get("custfilters");
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        DynamicObject fromDataDyc = (DynamicObject) jser.deserializeFromString(custfilters, null);
        // Reference data is loaded for the deserialized object before the caller reads the
        // checkitem.id reference field.
        BusinessDataReader.loadRefence(new DynamicObject[]{fromDataDyc}, type);
        return fromDataDyc;
    }
}
