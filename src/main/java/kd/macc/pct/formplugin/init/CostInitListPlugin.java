/*
 * Supplies the cost account dropdown for the cost initialization list and guards the list's bill
 * operations. The dropdown holds enabled accounts with status C that belong to the selected orgs,
 * or to the orgs the user has permission for when none is selected. When orgs are selected, the
 * list is further limited by a list of account ids for the first org, and main accounts are placed
 * first. The listed operations are cancelled when no cost account is held in the page cache or
 * when that account has finished initialization.
 */
package kd.macc.pct.formplugin.init;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProjectCostAccountHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.pct.common.utils.PctCostAccountHelper;
import kd.macc.pct.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * 成本项目初始化列表插件
 */
public class CostInitListPlugin extends BaseOrgAndCostAccountListPlugin {


    @Override
    protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgId) {

        QFilter filter = null;
        // Selected org ids may arrive as any object type; each one is converted through toString,
        // e.g. "1001" becomes 1001L.
        if (!CadEmptyUtils.isEmpty(orgId)) {
            List<Long> lOrgIds = new ArrayList<>();
            orgId.forEach(id -> {
                lOrgIds.add(Long.valueOf(id.toString()));
            });
            filter = new QFilter("calorg", "in", lOrgIds);
        } else {
            // 获取当前登录用户拥有当前权限的核算组织
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            filter = new QFilter("calorg", "in", orgIds);
        }

        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter statusFilter = new QFilter("status", "=", "C");

        // Only the first selected org drives this id list; with orgs [A, B], the accounts come
        // from A's list.
        if (!CadEmptyUtils.isEmpty(orgId)) {
            // 按所选的第一个组织进一步过滤成本账簿
            filter.and("id", "in", ProjectCostAccountHelper.getInitializedCostAccountList(Long.valueOf(orgId.get(0).toString()), "pct"));
        }

        // 初始化核算类型组织对应成本账簿下拉列表值
        DynamicObjectCollection ccs = QueryServiceHelper.query("cal_bd_costaccount", "id,name", new QFilter[]{filter, statusFilter, enableFilter},
                "ismainaccount desc,number asc");
        if (CollectionUtils.isEmpty(ccs)) {
            // Returns null rather than an empty list when no account matches.
            return null;
        }

        List<ComboItem> acctItems = new ArrayList<>();
        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(cc.getString("name")));
            item.setValue(cc.getString("id"));
            // Skips an item that is already in the list, as judged by ComboItem equality.
            if (!acctItems.contains(item)) {
                acctItems.add(item);
            }
        });
        return acctItems;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        LocaleString operateName = operate.getOperateName();
        // Only these operation keys are checked; all other operations pass through unchecked.
        switch (operateKey) {
            case "new":
            case "copy":
            case "delete":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
            case "importdata":
                // 判断当前选择的成本核算组织对应的成本账簿存不存在
                String costAccount = getPageCache().get("costaccount");
                if (CadEmptyUtils.isEmpty(costAccount)) {
                    getView()
                            .showTipNotification(ResManager.loadKDString("请先填写“成本账簿”。", "CostInitListPlugin_0",
                                    "macc-pct", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                long costAccountId = Long.parseLong(costAccount);
                // 成本账簿已结束初始化，不能进行操作
                if (PctCostAccountHelper.isInited(costAccountId, "pct")) {
                    getView().showTipNotification(String.format(ResManager
                                    .loadKDString("%s失败，成本账簿已结束初始化。", "CostInitListPlugin_1", "macc-pct", new Object[0])
                            , operateName));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }
}
