/*
 * Keeps a list's filter panel and its page cache in step. On init it resolves the accounting org
 * first and then a cost account among that org's accounts. It fills the combo items and defaults
 * of the org, cost account, manufacturing org, cost center and period columns from those two
 * values. On search it writes the chosen values back to the cache. When the org changes, it drops
 * the dependent keys and re-runs init with the arguments saved on the first init. Opening a bill
 * from the list passes the cached selections on as custom parameters.
 */
package kd.macc.pct.formplugin.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 核算组织、成本账簿、成本中心列表基类：过滤面板的下拉值与默认值、页面缓存，以及新增单据时带出的参数
 * <p>
 * 页面缓存：核算组织、生产组织为JSON数组，成本账簿为ID，成本中心单选时为ID、多选时为JSON数组
 */
public abstract class BaseOrgAndCostAccountListPlugin extends BaseListPlugin {

    /**
     * 是否默认选中成本账簿
     */
    protected Boolean isCostAccountDef = Boolean.TRUE;

    /**
     * 查询时切换组织后重新初始化过滤面板
     */
    private FilterContainerInitArgs filterContainerInitArgs;

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Kept so that a search that changes the org can rebuild the panel; until init has run,
        // the field is null and no rebuild happens.
        this.filterContainerInitArgs = args;
        FormShowParameter fsp = this.getView().getFormShowParameter();
        List<ComboItem> orgItems = getORGComboItemList();
        // Candidates are tried in order: the cached org, the org passed in as a custom parameter,
        // then the request's current org. The `true` falls back to the first combo item when none
        // of them is offered.
        String orgId = getDefaultValue(orgItems, true, getFirst(getOrgCache()), fsp.getCustomParam(ORG_FIELD),
                RequestContext.get().getOrgId());
        // Wrapped in a one-element list so that it is stored as a JSON array, the same shape the
        // search handler writes. A null org removes the key instead.
        putCache(getOrgCacheKey(), orgId == null ? null : Collections.singletonList(orgId));

        // Accounts are only loaded once an org is resolved; a null list leaves the column with no
        // options.
        List<ComboItem> costAccountItems = orgId == null ? null : getCostAccountComboItemListBy(Collections.<Object>singletonList(orgId));
        // When isCostAccountDef is false and neither the cached nor the passed account is offered,
        // the result is null and the cache key is removed.
        String costAccountId = getDefaultValue(costAccountItems, isCostAccountDef,
                this.getPageCache().get(getCostAccountCacheKey()), fsp.getCustomParam(COSTACCOUNT_FIELD));
        putCache(getCostAccountCacheKey(), costAccountId);

        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn column = (CommonFilterColumn) filterColumn;
            // Only the part before the first dot is compared, so a column bound to a sub-property
            // of a field still matches that field.
            String field = column.getFieldName().split("\\.")[0];
            if (ORG_FIELD.equals(field)) {
                setColumn(column, orgItems, orgId);
            } else if (COSTACCOUNT_FIELD.equals(field)) {
                setColumn(column, costAccountItems, costAccountId);
            } else if (MANUORG_FIELD.equals(field) && orgId != null) {
                setColumn(column, ImportServiceHelper.getPermProOrgsByAccOrg(Long.valueOf(orgId), getBillEntityId(), getAppId()),
                        getFirst(getManuOrgCache()));
            } else if (COSTCENTER_FIELD.equals(field)) {
                setColumn(column, getCostCenterComboItemListByManuOrg(orgId, getFirst(getManuOrgCache())), getFirst(getCostCenterCache()));
            } else if ("period".equals(field) && costAccountId != null) {
                Long periodId = getPeriodBy(costAccountId);
                // The period default is whatever getPeriodBy returns for the account, or none when
                // it returns null.
                setColumn(column, getPeriodComboItemListBy(Long.valueOf(costAccountId)), periodId == null ? null : periodId.toString());
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Each entry maps "FieldName" and "Value" to lists; a search with no custom filter leaves
        // the cache untouched.
        List<Map<String, List<Object>>> customFilter = args.getSearchClickEvent().getFilterValues().get("customfilter");
        if (customFilter == null) {
            return;
        }
        boolean orgChanged = false;
        for (Map<String, List<Object>> filter : customFilter) {
            List<Object> fieldNames = filter.get("FieldName");
            List<Object> values = filter.get("Value");
            if (CadEmptyUtils.isEmpty(fieldNames)) {
                continue;
            }
            // Only the first field name of an entry is used.
            String field = String.valueOf(fieldNames.get(0)).split("\\.")[0];
            List<Object> ids = values == null ? Collections.emptyList()
                    : values.stream().filter(v -> !CadEmptyUtils.isEmpty(v)).map(String::valueOf).collect(Collectors.toList());
            if (ORG_FIELD.equals(field)) {
                // Compared before the cache is overwritten on the next line, so the old org is
                // still there to compare against. Clearing the org does not count as a change.
                orgChanged = !ids.isEmpty() && !ids.get(0).equals(getFirst(getOrgCache()));
                putCache(getOrgCacheKey(), ids);
            } else if (COSTACCOUNT_FIELD.equals(field)) {
                // The cast holds because every element was mapped to a String above.
                putCache(getCostAccountCacheKey(), ids.isEmpty() ? null : (String) ids.get(0));
            } else if (MANUORG_FIELD.equals(field)) {
                putCache(getManuOrgCacheKey(), ids);
            } else if (COSTCENTER_FIELD.equals(field)) {
                // One cost center is stored as a bare ID and several as a JSON array;
                // getCostCenterCache tells them apart by a leading '['.
                if (ids.size() == 1) {
                    putCache(COSTCENTER_FIELD, (String) ids.get(0));
                } else {
                    putCache(COSTCENTER_FIELD, ids);
                }
            }
        }
        // 切换组织后成本账簿等下拉值随组织重新初始化
        if (orgChanged && filterContainerInitArgs != null) {
            // The dependent selections belong to the old org, so they are dropped and init picks
            // defaults for the new one.
            this.getPageCache().remove(getCostAccountCacheKey());
            this.getPageCache().remove(getManuOrgCacheKey());
            this.getPageCache().remove(COSTCENTER_FIELD);
            filterContainerInit(filterContainerInitArgs);
        }
    }

    /**
     * 新增单据时带出列表上选择的核算组织、成本账簿、成本中心、生产组织
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter bsp = e.getParameter();
        putCustomParam(bsp, ORG_FIELD, getFirst(getOrgCache()));
        putCustomParam(bsp, COSTACCOUNT_FIELD, this.getPageCache().get(getCostAccountCacheKey()));
        putCustomParam(bsp, COSTCENTER_FIELD, getFirst(getCostCenterCache()));
        putCustomParam(bsp, MANUORG_FIELD, getFirst(getManuOrgCache()));
    }

    /**
     * 页面缓存中所选的成本中心，未选时为null
     */
    protected List<Object> getCostCenterCache() {
        String value = this.getPageCache().get(COSTCENTER_FIELD);
        if (CadEmptyUtils.isEmpty(value)) {
            return null;
        }
        // A bare value such as "300" becomes [300L]. Every entry goes through Long.valueOf, so a
        // non-numeric entry throws NumberFormatException.
        List<Object> costCenters = value.trim().startsWith("[") ? getCacheList(COSTCENTER_FIELD)
                : Collections.<Object>singletonList(value.trim());
        return costCenters.stream().map(id -> (Object) Long.valueOf(id.toString())).collect(Collectors.toList());
    }

    /**
     * 按成本中心过滤，未选成本中心时为null
     */
    protected QFilter getCostCenterFilter() {
        List<Object> costCenters = getCostCenterCache();
        if (costCenters == null || costCenters.isEmpty()) {
            return null;
        }
        return new QFilter(COSTCENTER_FIELD, "in", costCenters);
    }

    /**
     * 下拉值中的默认值：依次取下拉值中有的候选值，都没有时按需取第一项
     */
    private String getDefaultValue(List<ComboItem> items, boolean first, Object... candidates) {
        // Null or empty items give null whatever the candidates are.
        if (CadEmptyUtils.isEmpty(items)) {
            return null;
        }
        for (Object value : candidates) {
            // Candidates are compared by toString. With items "100001" and "100002" and candidates
            // (null, "100002", 100001L), the null is skipped and "100002" is returned.
            if (value != null && items.stream().anyMatch(item -> item.getValue().equals(value.toString()))) {
                return value.toString();
            }
        }
        return first ? items.get(0).getValue() : null;
    }

    private void setColumn(CommonFilterColumn column, List<ComboItem> items, String defaultValue) {
        // Null items become an empty list, so the column never keeps the options of an earlier
        // init.
        column.setComboItems(items == null ? new ArrayList<>() : items);
        column.setDefaultValue(defaultValue);
    }

    private void putCache(String cacheKey, List<?> values) {
        // An empty list removes the key rather than storing "[]".
        putCache(cacheKey, CadEmptyUtils.isEmpty(values) ? null : SerializationUtils.toJsonString(values));
    }

    private void putCache(String cacheKey, String value) {
        if (value == null) {
            this.getPageCache().remove(cacheKey);
        } else {
            this.getPageCache().put(cacheKey, value);
        }
    }

    protected static String getFirst(List<Object> values) {
        // Gives null for a null or empty list; otherwise the first element as text.
        return CadEmptyUtils.isEmpty(values) ? null : String.valueOf(values.get(0));
    }

    private static void putCustomParam(BillShowParameter bsp, String key, String value) {
        // Null or empty values are not set, so the opened bill never receives a blank parameter.
        if (!CadEmptyUtils.isEmpty(value)) {
            bsp.setCustomParam(key, value);
        }
    }
}
