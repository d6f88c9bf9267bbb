/*
 * Shared base for cost-transfer settlement tasks, turning the task context into CostTransCalcArgs.
 * buildArgs copies the organization, cost account, period, date range and currency from the
 * context. It then reads optional project and WBS id lists from the JSON calculation parameter. If
 * that parameter names a saved scheme, the scheme's project and WBS selections replace the parsed
 * lists. validateArgs rejects arguments with neither projects nor WBS, and buildValidateFailResult
 * wraps its message as a failed settlement result.
 */
package kd.macc.pct.business.settle.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.business.settle.AbstractSettleTask;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.pct.algox.cost.CostTransCalcArgs;

/**
 * @description 成本结转结算任务公共抽象类
 **/
public abstract class AbstractPctCostTransTask extends AbstractSettleTask {
  /**
   * The scheme's formid must equal this entity before its contents are applied. This entity is
   * also the type used to deserialize the scheme.
   */
  protected static final String ENTITY = "pct_costranswizards";

  /**
   * Subclasses supply this name, which prefixes the scheme log messages.
   */
  protected abstract String getTaskDisplayName();

  /**
   * 根据上下文构建计算参数
   *
   *
   * @return 计算参数
   **/
  protected CostTransCalcArgs buildArgs() {
    CostTransCalcArgs args = new CostTransCalcArgs();
    args.setOrgId(context.getOrgId());
    args.setCostAccountId(context.getCostaccountId());
    args.setPeriodId(context.getPeriodId());
    args.setStartDate(context.getStartDate());
    args.setEndDate(context.getEndDate());
    args.setCurrencyId(context.getCurrencyId());
    String calcParam = context.getCalcparam();
    // Without a calculation parameter, the project and WBS lists are left unset and no scheme is
    // consulted.
    if (StringUtils.isNotEmpty(calcParam)) {
      JSONObject paramJs = JSON.parseObject(calcParam);
      args.setProjectIds(parseIdList(paramJs, "projectIds"));
      args.setWbsIds(parseIdList(paramJs, "wbsIds"));
      // 合并方案参数
      mergeSchemeParams(paramJs, args);
    }
    return args;
  }

  protected String validateArgs(CostTransCalcArgs args) {
    boolean noProjects = CadEmptyUtils.isEmpty(args.getProjectIds());
    boolean noWbs = CadEmptyUtils.isEmpty(args.getWbsIds());
    // The check fails only when both lists are null or empty; one non-empty list is enough. A null
    // return means the arguments are valid.
    if (noProjects && noWbs) {
      return ResManager.loadKDString("请选择方案", "AbstractPctCostTransTask_0", "macc-pct");
    }
    return null;
  }

  protected CalcSettleResult buildValidateFailResult(String errMsg) {
    CalcSettleResult result = getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), errMsg, errMsg);
    // Attaching the source page parameters lets the failed result lead back to the originating
    // page.
    result.setJumpPages(getSourcePageParam());
    return result;
  }

  /**
   * 合并方案参数到执行参数中
   *
   * @param paramJs 执行参数
   * @param args 计算参数
   **/
  protected void mergeSchemeParams(JSONObject paramJs, CostTransCalcArgs args) {
    Long schemeId = paramJs.getLong("calscheme");
    // A missing or empty "calscheme" leaves args unchanged.
    if (CadEmptyUtils.isEmpty(schemeId)) {
      return;
    }
    QFilter filter = new QFilter("id", "=", schemeId);
    DynamicObject schemeDyn = QueryServiceHelper.queryOne("cad_query_scheme", "id,formid,schemestr_tag", new QFilter[]{filter});
    if (schemeDyn == null) {
      logger.info("{}未找到方案信息：{}", getTaskDisplayName(), schemeId);
      return;
    }
    // A scheme saved for another form is logged and ignored rather than treated as an error.
    if (!ENTITY.equals(schemeDyn.getString("formid"))) {
      logger.info("{}方案实体不匹配：{}", getTaskDisplayName(), schemeDyn.getString("formid"));
      return;
    }
    try {
      DynamicObject schemeSrcDyn = toDynamicObject(schemeDyn.getString("schemestr_tag"), ENTITY);
      List<Long> projectIds = extractMulBasedataIds(schemeSrcDyn, "mulproject");
      List<Long> wbsIds = extractMulBasedataIds(schemeSrcDyn, "mulwbs");
      // Each list is replaced only when the scheme yields ids, so an empty scheme field keeps the
      // value parsed from the parameter.
      if (!CadEmptyUtils.isEmpty(projectIds)) {
        args.setProjectIds(projectIds);
      }
      if (!CadEmptyUtils.isEmpty(wbsIds)) {
        args.setWbsIds(wbsIds);
      }
    } catch (Exception ex) {
      logger.info("{}方案解析报错：", getTaskDisplayName(), ex);
      // Parse failures are logged with the task name and then rethrown, so the task does not
      // continue with partial scheme data.
      throw ex;
    }
  }

  protected List<Long> extractMulBasedataIds(DynamicObject schemeDyn, String fieldName) {
    DynamicObjectCollection mulField = schemeDyn.getDynamicObjectCollection(fieldName);
    if (CadEmptyUtils.isEmpty(mulField)) {
      return Collections.emptyList();
    }
    List<Long> ids = new ArrayList<>(mulField.size());
    for (DynamicObject entry : mulField) {
      // Each multi-basedata entry holds its reference under "fbasedataid". Entries without a
      // reference or with an empty id are skipped, so the list can be shorter than the collection.
      DynamicObject baseData = entry.getDynamicObject("fbasedataid");
      if (baseData != null) {
        Long id = baseData.getLong("id");
        if (!CadEmptyUtils.isEmpty(id)) {
          ids.add(id);
        }
      }
    }
    return ids;
  }

  protected DynamicObject toDynamicObject(String schemeJson, String entityId) {
    DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityId);
    // An empty scheme string yields a blank object of the entity type, and both extracted id lists
    // are then empty.
    if (StringUtils.isEmpty(schemeJson)) {
      return new DynamicObject(type);
    }
    Map<String, Object> filterMap = (Map<String, Object>) SerializationUtils.fromJsonString(schemeJson, HashMap.class);
    // The form data sits as a nested JSON string under "custfilters" inside the scheme JSON.
    String custfilters = (String) filterMap.get("custfilters");
    DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);
    DcJsonSerializer jser = new DcJsonSerializer(binder);
    DynamicObject fromDataDyc = (DynamicObject) jser.deserializeFromString(custfilters, null);
    // References are loaded after deserialization so that fields such as "mulproject" expose full
    // basedata objects with their ids.
    BusinessDataReader.loadRefence(new DynamicObject[]{fromDataDyc}, type);
    return fromDataDyc;
  }

  protected List<Long> parseIdList(JSONObject paramJs, String key) {
    if (!paramJs.containsKey(key)) {
      // A missing key and an empty array both return null rather than an empty list; validateArgs
      // treats these alike.
      return null;
    }
    JSONArray arr = paramJs.getJSONArray(key);
    if (arr == null || arr.isEmpty()) {
      return null;
    }
    List<Long> ids = new ArrayList<>(arr.size());
    for (int i = 0; i < arr.size(); i++) {
      ids.add(arr.getLong(i));
    }
    return ids;
  }
}
