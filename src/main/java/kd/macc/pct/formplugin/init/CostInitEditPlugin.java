/*
 * Sets up a cost initialization bill when it opens, limits which cost objects can be picked, keeps
 * the header totals in step with entry amounts, and blocks operations once the cost account has
 * finished initialization. After data binding, it fills in the org and cost account, taking them
 * from the bound data, from custom parameters passed by the list, or from a lookup by org id, and
 * then sets the currency. The cost object F7 opens only when an org and a cost account are both
 * chosen, and it lists only objects that match both and have bill status C. Field changes refresh
 * the project currency, the element, or the header total that matches the changed entry amount.
 */
package kd.macc.pct.formplugin.init;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.ElementHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.pct.common.utils.CostInitHelper;
import kd.macc.pct.common.utils.PctCostAccountHelper;

/**
 * 成本项目初始化编辑界面插件
 */
public class CostInitEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Used only to record an org id that cannot be parsed as a number during default filling.
     */
    private static final Log logger = LogFactory.getLog(CostInitEditPlugin.class);

    // 主实体属性
    public static final String BILL_NUMBER = "billno";
    /**
     * Header total keys; each one is updated in propertyChanged when its matching entry amount
     * changes.
     */
    public static final String TOTAL_UNCARRY_AMOUNT = "totaluncarryamount";
    public static final String TOTAL_CARRY_AMOUNT = "totalcarryamount";
    public static final String TOTAL_UNCARRY_PROJECT_AMOUNT = "totaluncarryprojectamount";
    public static final String TOTAL_CARRY_PROJECT_AMOUNT = "totalcarryprojectamoun";
    // 分录实体属性
    public static final String COST_INFO = "entryentity";
    /**
     * Entry field whose F7 list is filtered in beforeF7Select and whose value decides the project
     * currency.
     */
    public static final String COST_OBJECT = "costobject";
    public static final String COST_ELEMENT = "element";
    // 成本要素
    public static final String COST_SUBELEMENT = "subelement";
    /**
     * Entry amount keys; changing one of them updates the header total of the same kind.
     */
    public static final String UNCARRY_AMOUNT = "uncarryamount";
    public static final String CARRY_AMOUNT = "carryamount";
    public static final String UNCARRY_PROJECT_AMOUNT = "uncarryprojectamount";
    public static final String CARRY_PROJECT_AMOUNT = "carryprojectamount";
    /**
     * 主表的金额字段与分录的金额字段对应关系
     */
    public static final Map<String, String> AMOUNT_FIELD = new HashMap<>(16);

    static {
        // Maps each header total key to its entry amount key, e.g. totaluncarryamount to
        // uncarryamount; the four pairs fit the initial capacity of 16 without resizing.
        AMOUNT_FIELD.put(TOTAL_UNCARRY_AMOUNT, UNCARRY_AMOUNT);
        AMOUNT_FIELD.put(TOTAL_CARRY_PROJECT_AMOUNT, CARRY_PROJECT_AMOUNT);
        AMOUNT_FIELD.put(TOTAL_CARRY_AMOUNT, CARRY_AMOUNT);
        AMOUNT_FIELD.put(TOTAL_UNCARRY_PROJECT_AMOUNT, UNCARRY_PROJECT_AMOUNT);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Org and cost account defaults are written into the model before the currency is set.
        initCostAccountByListData();
        // 设置币别信息
        CurrencyHelper.setCurrency(getModel(), getView());
    }

    /**
     * 从列表上获取组织和成本核算数据作为默认值
     */
    private void initCostAccountByListData() {
        IDataModel model = getModel();
        FormShowParameter fsp = getView().getFormShowParameter();
        DynamicObject org = model.getDataEntity().getDynamicObject("org");
        // The org id comes from the bound org if there is one; otherwise it comes from the "org"
        // custom parameter, which is also written into the model.
        String orgId = "";
        String costaccountId = (String) fsp.getCustomParam("costaccount");

        // 在列表空白行点击新增带出组织
        if (org == null) {
            orgId = (String) fsp.getCustomParam("org");
            model.setValue("org", orgId);
        } else {
            orgId = String.valueOf(org.getLong("id"));
        }
        // A costaccount custom parameter takes priority; the account is looked up from the org
        // only when that parameter is empty.
        if (!CadEmptyUtils.isEmpty(costaccountId)) {
            model.setValue("costaccount", costaccountId);
        } else {
            if (!CadEmptyUtils.isEmpty(orgId)) {
                // 根据组织id获取成本账簿
                try {
                    // Long.valueOf throws NumberFormatException for a non-numeric id such as
                    // "abc"; the error is logged and the cost account stays unset.
                    Long costAccountId = PctCostAccountHelper.getCostAccountByAccoutOrgId(Long.valueOf(orgId));
                    getModel().setValue("costaccount", costAccountId);
                    // Refreshes the control so that the cost account set in code shows on the
                    // form.
                    getView().updateView("costaccount");
                } catch (NumberFormatException nfe) {
                    logger.error("组织id转换错误：{}", orgId);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 核算对象的f7过滤
        BasedataEdit costObject = (BasedataEdit) getControl(COST_OBJECT);
        // Registers this plugin so that beforeF7Select runs before the cost object selection list
        // opens.
        costObject.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter lsp = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter filterParameter = lsp.getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        // Only the cost object field gets extra filters; F7 events for other fields fall through
        // to default unchanged.
        switch (name) {
            case COST_OBJECT:
                DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
                DynamicObject costAccount = getModel().getDataEntity().getDynamicObject("costaccount");
                // A missing org, or one whose id counts as empty, shows a tip and cancels the
                // event, so the list never opens.
                if (org == null || CadEmptyUtils.isEmpty(Long.valueOf(org.getLong("id")))) {
                    getView()
                            .showTipNotification(ResManager.loadKDString("请先选择“核算组织”。", "CostInitEditPlugin_0",
                                    "macc-pct", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                if (costAccount == null || CadEmptyUtils.isEmpty(Long.valueOf(costAccount.getLong("id")))) {
                    getView()
                            .showTipNotification(ResManager.loadKDString("请先选择“成本账簿”。", "CostInitEditPlugin_1",
                                    "macc-pct", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Added to the list's existing filters: same org, same cost account, and bill
                // status C.
                qFilters.add(new QFilter("org", "=", org.getLong("id")));
                qFilters.add(new QFilter("costaccount", "=", costAccount.getLong("id")));
                qFilters.add(new QFilter("billstatus", "=", "C"));
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, which gives the old and new value of
        // that change.
        ChangeData changeData = e.getChangeSet()[0];
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        switch (name) {
            case COST_OBJECT:
                // Clearing the cost object also clears the project currency; the return skips the
                // rest of the switch.
                if (newValue == null) {
                    // 清空核算项目币别
                    getModel().setValue("projectcurrency", null);
                    return;
                }
                DynamicObject costObject = (DynamicObject) newValue;
                getModel().setValue("projectcurrency",
                        CostInitHelper.getProjectCurrency(costObject.getLong("id")));
                break;
            case COST_SUBELEMENT:
                ElementHelper.setElement(e, getView());
                break;
            // The changed entry field picks the header total to adjust, e.g. a change to
            // carryamount goes to totalcarryamount; the old and new values are both passed to the
            // helper.
            case UNCARRY_AMOUNT:
                CostInitHelper.updateTotalAmount(getModel(), TOTAL_UNCARRY_AMOUNT, (BigDecimal) oldValue,
                        (BigDecimal) newValue);
                break;
            case CARRY_AMOUNT:
                CostInitHelper.updateTotalAmount(getModel(), TOTAL_CARRY_AMOUNT, (BigDecimal) oldValue,
                        (BigDecimal) newValue);
                break;
            case UNCARRY_PROJECT_AMOUNT:
                CostInitHelper.updateTotalAmount(getModel(), TOTAL_UNCARRY_PROJECT_AMOUNT, (BigDecimal) oldValue,
                        (BigDecimal) newValue);
                break;
            case CARRY_PROJECT_AMOUNT:
                CostInitHelper.updateTotalAmount(getModel(), TOTAL_CARRY_PROJECT_AMOUNT, (BigDecimal) oldValue,
                        (BigDecimal) newValue);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation name is kept only to fill the %s in the message shown when initialization
        // has finished.
        FormOperate operate = (FormOperate) args.getSource();
        // 操作名
        LocaleString operateName = operate.getOperateName();
        DynamicObject costAccount = getModel().getDataEntity().getDynamicObject("costaccount");
        // No operation key is checked, so any operation that reaches here is cancelled when the
        // bill has no cost account.
        if (CadEmptyUtils.isEmpty(costAccount)) {
            getView()
                    .showTipNotification(ResManager.loadKDString("请先选择“成本账簿”。", "CostInitEditPlugin_1",
                            "macc-pct", new Object[0]));
            args.setCancel(true);
            return;
        }

        long costAccountId = costAccount.getLong("id");
        // 成本账簿已结束初始化时不允许操作
        if (PctCostAccountHelper.isInited(costAccountId, "pct")) {
            getView().showTipNotification(String.format(ResManager
                            .loadKDString("%s失败，成本账簿已结束初始化。", "CostInitEditPlugin_2",
                                    "macc-pct", new Object[0])
                    , operateName));
            args.setCancel(true);
            return;
        }
    }
}
