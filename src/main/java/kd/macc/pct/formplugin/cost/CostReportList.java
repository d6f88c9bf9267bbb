/*
 * Tailors the cost transfer report list: the organization filter is limited to account
 * organizations with a remembered default, period lookups exclude adjustment periods, and opened
 * reports get a caption by bill type. filterContainerInit builds the org.id filter using
 * getCurrOrgId, which keeps the chosen organization in the page cache. filterContainerSearchClick
 * writes a newly searched organization to that same cache key and reruns filterContainerInit with
 * the args saved earlier, so the filter default follows the user's selection.
 */
package kd.macc.pct.formplugin.cost;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本结转报告-列表界面插件
 */
public class CostReportList extends AbstractListPlugin {
    /**
     * Saved by filterContainerInit so that a search click can rebuild the filter; it stays null in
     * lookup mode, where init returns before storing it.
     */
    private FilterContainerInitArgs filterContainerInitArgs = null;

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // Lookup lists keep the standard filter unchanged.
        if (listShowParameter.isLookUp()) {
            return;
        }
        this.filterContainerInitArgs = args;
        List<ComboItem> acctOrgs = OrgHelper.getAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        // With no account organizations the org filter keeps its original items.
        if (acctOrgs.isEmpty()) {
            return;
        }
        String orgId = this.getCurrOrgId(acctOrgs);
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            if (CadEmptyUtils.isEmpty(acctOrgs)) {
                break;
            }
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();

            switch (fieldName) {
                case "org.id":
                    // The existing items are cleared and replaced by the account organizations,
                    // with the cached or derived organization as the default.
                    listcomitem.clear();
                    commonFilterColumn.setComboItems(acctOrgs);
                    commonFilterColumn.setDefaultValue(orgId);
                    break;
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Every filter field whose name starts with "period" gets this condition, so adjustment
        // periods never appear in its selection list.
        if (fieldName.startsWith("period")) {
            args.getQfilters().add(new QFilter("isadjustperiod", "=", false));
        }
    }

    /**
     * The organization is resolved in order: page cache, the orgId custom parameter, the request's
     * current organization if it passes checkOrgFunction for "10", and otherwise the first account
     * organization. The result is cached, so later calls on the same page return it directly. For
     * example, with an empty cache, no parameter and a current organization that fails the check,
     * the value of acctOrgs.get(0) is used.
     */
    private String getCurrOrgId(List<ComboItem> acctOrgs) {
        String orgId = this.getPageCache().get("orgId");
        if (orgId == null || "".equals(orgId)) {
            Object org = this.getView().getFormShowParameter().getCustomParam("orgId");
            if (org != null && !CadEmptyUtils.isEmpty(org.toString())) {
                orgId = org.toString();
            } else {
                Long currAcctOrg = RequestContext.get().getOrgId();
                boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(currAcctOrg, "10");
                if (isAccounting) {
                    orgId = currAcctOrg + "";
                } else {
                    ComboItem comboItem = acctOrgs.get(0);
                    // The combo value is cast to String, matching the string ids used as filter
                    // defaults.
                    orgId = (String) comboItem.getValue();
                }
            }

            this.getPageCache().put("orgId", orgId);
        }

        return orgId;
    }

    /**
     * The list's entity name is what OrgHelper uses to find the account organizations.
     */
    private String getBillEntityId() {
        IListView listView = (IListView) this.getView();
        return listView.getListModel().getDataEntityType().getName();
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Only the customfilter group is examined; FieldName and Value are parallel lists, so the
        // value at index j belongs to the field name at index j.
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilter = (List) filterValues.get("customfilter");
        if (customfilter != null && !customfilter.isEmpty()) {
            String accountorgId = "";

            for (int i = 0; i < customfilter.size(); ++i) {
                Map<String, List<Object>> filter = (Map) customfilter.get(i);
                List<Object> listFieldName = (List) filter.get("FieldName");
                List<Object> listValue = (List) filter.get("Value");

                for (int j = 0; j < listFieldName.size(); ++j) {
                    String fieldName = (String) listFieldName.get(j);
                    switch (fieldName) {
                        case "org.id":
                            if (listValue != null && !listValue.isEmpty()) {
                                accountorgId = (String) listValue.get(j);
                                // The selection is cached first, so the rerun init picks it up
                                // through getCurrOrgId as the new default.
                                this.getPageCache().put("orgId", accountorgId);
                                this.filterContainerInit(this.filterContainerInitArgs);
                                break;
                            } else {
                                // An org.id entry with no value ends the whole scan without
                                // changing the cache.
                                return;
                            }
                    }
                }
            }

        }
    }
    /**
     * Queries only billtype for the report being opened; if the key matches no report, the
     * platform's caption stays. Type "1" gets the legality check caption and every other value the
     * plain report caption.
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // 根据报告类型设置窗口标题
        BillShowParameter parameter = e.getParameter();
        Object pkId = parameter.getPkId();
        DynamicObject report = QueryServiceHelper.queryOne("pct_costreport", "billtype", new QFilter[]{new QFilter("id", "=", pkId)});
        if (report == null) {
            return;
        }
        
        // 检查业务类型字段
        if ("1".equals(report.getString("billtype"))) {
            parameter.setCaption(ResManager.loadKDString("项目成本结转合法性检查报告", "CostReportList_0", "macc-pct", new Object[0]));
        } else {
            parameter.setCaption(ResManager.loadKDString("项目成本结转报告", "CostReportList_1", "macc-pct", new Object[0]));
        }
    }
}
