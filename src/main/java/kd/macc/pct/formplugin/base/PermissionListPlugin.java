/*
 * Vets each operation on a bill list before it runs. beforeDoOperation reads the accounting org id
 * and cost account id from the page cache and reduces the org id to a single value. It then picks,
 * by operation key, a permission-item check against the org and/or one cost-account rule. A
 * failing check shows a notification, cancels the event and clears continueOp, so any later check
 * in the same call returns without doing anything. continueOp is reset at the start of every
 * operation and can be read afterwards through continueOperate.
 */
package kd.macc.pct.formplugin.base;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.enums.PermitItemEnum;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 权限列表插件
 */
public class PermissionListPlugin extends AbstractListPlugin {

    private static final String manuOrgCacheKey = "manuorg";
    private static final String orgCacheKey = "org";
    private static final String costAccountCacheKey = "costaccount";

    /**
     * arrayToStr treats a cached value as a JSON list only if it starts with this prefix and is
     * longer than listMinLen, so the empty list "[]" (length 2) is returned as is.
     */
    private String listKey = "[";
    private int listMinLen = 2;

    /**
     * Shared by every check within one beforeDoOperation call: once a check cancels the operation,
     * the checks after it are skipped.
     */
    private boolean continueOp = true;

    //需要按成本账簿校验的单据
    private List<String> billEntitys = Lists.newArrayList("cad_costobject", "cad_plannedoutputbill", "cad_factnedoutputbill", "sca_resourceuse", "sca_matusecollect",
            "aca_matusecollect", "sca_workqtycollec", "sca_diycostdriver", "cad_mfgfeebill", "cad_costconfigplan", "cad_mfgfeebill", "cad_nonprodalloc",
            "cad_auxprodalloc", "cad_basicalloc", "cad_mfgfeeallocco");

    /**
     * Entity name of the list's data entity. It is used as the permission entity, as the key into
     * billEntitys and as the entity queried for cost account checks.
     */
    protected String getBillEntityId() {
        return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
    }

    /**
     * The caption with the localized word for list removed, used in messages; for example, a
     * caption "成本对象列表" becomes "成本对象".
     */
    protected String getBillEntityName() {
        return ((IListView) this.getView()).getFormShowParameter().getCaption().replaceAll(ResManager.loadKDString("列表", "PermissionListPlugin_0", "macc-pct", new Object[0]), "");
    }

    /**
     * The cached cost account id is used exactly as stored. Only the org id passes through
     * arrayToStr.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //每次操作重新校验
        continueOp = true;
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        String appId = this.getView().getFormShowParameter().getAppId();
        String orgId = this.getPageCache().get(getOrgCacheKey());
        String costAccountId = this.getPageCache().get(getCostAccountCacheKey());
        orgId = arrayToStr(orgId);

        // Each case runs the permission check before any cost account rule, so a denied permission
        // skips the second check. modify checks permission only, disable and enable check the cost
        // account only, and every unlisted key, null excepted, falls back to the view permission.
        switch (operateKey) {
            case "new":
                this.checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_NEW, args);
                this.checkEliminPricePermission(costAccountId, args);
                break;
            case "copy":
                this.checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_COPY, args);
                this.checkEliminPricePermission(costAccountId, args);
                break;
            case "modify":
                this.checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_MODIFY, args);
                break;
            case "delete":
                this.checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_DELETE, args);
                this.checkCostAccountPermission(costAccountId, args);

                break;
            case "submit":
                this.checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_SUBMIT, args);
                this.checkCostAccountPermission(costAccountId, args);
                break;
            case "unsubmit":
                this.checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_UNSUBMIT, args);
                this.checkCostAccountPermission(costAccountId, args);
                break;
            case "audit":
                this.checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_AUDIT, args);
                this.checkCostAccountPermission(costAccountId, args);
                break;
            case "unaudit":
                this.checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_UNAUDIT, args);
                this.checkCostAccountPermission(costAccountId, args);
                break;
            case "importdata":
                // Data import is checked against the ITEM_MATALLOC_IMPORT permission item and
                // follows the same cost account rule as new and copy.
                this.checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_MATALLOC_IMPORT, args);
                this.checkEliminPricePermission(costAccountId, args);
                break;
            case "allocation":
                this.checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_ALLOCATION, args);
                this.checkCostAccountPermission(costAccountId, args);
                break;
            case "op_confirm":
                this.checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_CONFIRM, args);
                this.checkCostAccountPermission(costAccountId, args);
                break;
            case "op_unconfirm":
                this.checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_UNCONFIRM, args);
                this.checkCostAccountPermission(costAccountId, args);
                break;
            case "generatevoucher":
                this.checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_GENERATEVOUCHER, args);
                this.checkCostAccountPermission(costAccountId, args);
                break;
            case "deletevoucher":
                this.checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_DELETEVOUCHER, args);
                this.checkCostAccountPermission(costAccountId, args);
                break;
            case "importcropdata":
                this.checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_IMPORTCROPDATA, args);
                this.checkImpCropDataPermission(costAccountId, args);
                break;
            case "disable":
                this.checkCostAccountPermission(costAccountId, args);
                break;
            case "enable":
                this.checkCostAccountPermission(costAccountId, args);
                break;
            default:
                // Unlisted operation keys fall back to the view permission.
                this.checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_VIEW, args);
                break;
        }
    }


    /**
     * 根据具体业务权限项校验
     */
    protected void checkSpecificPermission(String appId, String orgId, PermitItemEnum permitItem, BeforeDoOperationEventArgs args) {
        //核算组织为空,不做权限校验
        if (CadEmptyUtils.isEmpty(orgId)) {
            // With no org in the cache, the operation goes ahead unchecked.
            return;
        }
        // orgId must be a numeric string here; Long.parseLong throws NumberFormatException
        // otherwise.
        if (!PermissionHelper.checkPermission(appId, Long.parseLong(orgId), getBillEntityId(), permitItem.getKey())) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("该核算组织无“%1$s”的“%2$s”权限。", "PermissionListPlugin_1", "macc-pct", new Object[0]), getBillEntityName(), PermitItemEnum.getDesc(permitItem.getKey())));
            // Clearing continueOp stops the cost account check that follows in the same switch
            // case.
            continueOp = false;
            args.setCancel(true);
        }
    }

    /**
     * 剔除加价模式下，集团成本账簿不能新增和导入数据
     */
    protected void checkEliminPricePermission(String costAccount, BeforeDoOperationEventArgs args) {
        // Runs only when no earlier check failed and the list's entity is one of billEntitys.
        if (continueOp && billEntitys.contains(getBillEntityId())) {
            //驱动模板不做此校验
            if ("sca_diycostdriver".equals(getBillEntityId())) {
                return;
            }
            // An empty cost account lets the operation through here, unlike in
            // checkCostAccountPermission.
            if (CadEmptyUtils.isEmpty(costAccount)) {
                return;
            }
            //集团或法人的集团成本账簿，且为剔除加价模式
            if ((GroupCostHelper.isGroupCostAccount(Long.parseLong(costAccount)) || GroupCostHelper.isCropGroupCostAccount(Long.parseLong(costAccount)))
                    && GroupCostHelper.isEliminPrice(Long.parseLong(costAccount))) {
                // Reached only when the account is a group or corporate group cost account and
                // elimination mode is on for it.
                getView().showTipNotification(String.format(ResManager.loadKDString("集团成本核算“剔除加价”模式下，集团组织、法人组织的集团成本账簿的“%1$s”不允许新增。", "PermissionListPlugin_2", "macc-pct", new Object[0]), getBillEntityName()));
                this.continueOp = false;
                args.setCancel(true);
            }
        }
    }

    /**
     * 非集团成本核算“剔除加价”模式下，不能执行引用法人核算数据。
     */
    protected void checkImpCropDataPermission(String costAccount, BeforeDoOperationEventArgs args) {
        // This is the inverse of checkEliminPricePermission. Import of corporate data is allowed
        // only for a group or corporate group account in elimination mode. An empty account passes
        // without a check.
        if (continueOp && !CadEmptyUtils.isEmpty(costAccount)) {
            // For example, a group account with elimination mode off makes the second operand
            // true, so the import is cancelled.
            if ((!GroupCostHelper.isGroupCostAccount(Long.parseLong(costAccount)) && !GroupCostHelper.isCropGroupCostAccount(Long.parseLong(costAccount)))
                    || !GroupCostHelper.isEliminPrice(Long.parseLong(costAccount))) {
                getView().showTipNotification(ResManager.loadKDString("非集团成本核算“剔除加价”模式，不需要执行“引用法人核算数据”。", "PermissionListPlugin_3", "macc-pct", new Object[0]));
                this.continueOp = false;
                args.setCancel(true);
            }
        }
    }

    /**
     * 根据成本账簿校验业务数据，不是一个成本账簿下的数据不能操作
     */
    protected void checkCostAccountPermission(String costAccount, BeforeDoOperationEventArgs args) {
        // Same gate as checkEliminPricePermission: skipped after an earlier failure or for
        // entities outside billEntitys.
        if (continueOp && billEntitys.contains(getBillEntityId())) {
            // Here a missing cost account blocks the operation outright.
            if (CadEmptyUtils.isEmpty(costAccount)) {
                getView().showTipNotification(ResManager.loadKDString("所选核算组织不存在“成本账簿”，不能操作。", "PermissionListPlugin_4", "macc-pct", new Object[0]));
                this.continueOp = false;
                args.setCancel(true);
                return;
            }
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(getBillEntityId());
            // The entity's billno, or else its number aliased as billno, is queried so the message
            // loop below can always read "billno". If neither field exists, only id is selected.
            String selectField = "";
            if (dataEntityType.findProperty("billno") != null) {
                selectField = ",billno";
            } else if (dataEntityType.findProperty("number") != null) {
                selectField = ",number as billno";
            }
            FormOperate formOperate = (FormOperate) args.getSource();
            Object[] primaryKeyValues = formOperate.getListSelectedData().getPrimaryKeyValues();
            // Matches selected rows whose cost account is set to a different account. Rows with
            // account 0 count as matching the current account; rows with a null account are always
            // matched.
            QFilter filter = new QFilter("id", "in", primaryKeyValues);
            // The cost account cache key doubles as the field name in the bill entity.
            QFilter costAccountFilter = new QFilter(getCostAccountCacheKey(), "not in", new Long[]{Long.parseLong(costAccount), 0L});
            costAccountFilter.or(getCostAccountCacheKey(), "is null", null);
            filter.and(costAccountFilter);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(getBillEntityId(), "id" + selectField, new QFilter[]{filter});
            // No selected row belongs to another account, so the operation proceeds untouched.
            if (CadEmptyUtils.isEmpty(dynamicObjects)) {
                return;
            }
            List<Long> notModifyDatas = DynamicObjectHelper.getIdList(dynamicObjects, "id");
            // Partial mismatch: mismatching rows are dropped from the selection and the operation
            // continues on the rest without a message. For example, with 5 selected and 2
            // mismatched, it runs on 3.
            if (primaryKeyValues.length > notModifyDatas.size()) {
                // Primary keys are converted through their string form to Long so they compare
                // equal to the ids from the query.
                formOperate.getListSelectedData().removeIf(t -> notModifyDatas.contains(Long.parseLong(String.valueOf(t.getPrimaryKeyValue()))));
                return;
            }
            // Every selected row mismatched, so the operation is cancelled with their numbers
            // joined by "、", e.g. "A001、A002".
            StringBuilder sb = new StringBuilder();
            for (DynamicObject dynamicObject : dynamicObjects) {
                String billno = dynamicObject.getString("billno");
                if (CadEmptyUtils.isEmpty(sb.toString())) {
                    sb.append(billno);
                } else {
                    sb.append("、").append(billno);
                }
            }
            getView().showTipNotification(String.format(ResManager.loadKDString("单据“编号：%s”不是当前成本账簿下的数据，不允许操作。", "PermissionListPlugin_5", "macc-pct", new Object[0]), sb.toString()));
            this.continueOp = false;
            args.setCancel(true);
        }
    }


    /**
     * Reduces a cache value holding a JSON list to its first element, e.g. ["101","102"] gives
     * "101". Null values, plain values and "[]" are returned unchanged.
     */
    private String arrayToStr(String serialStr) {
        if (StringUtils.isNotNull(serialStr)) {
            if (serialStr.startsWith(listKey) && serialStr.length() > listMinLen) {
                List<String> list = SerializationUtils.fromJsonString(serialStr, List.class);
                serialStr = list.get(0);
            }
        }
        return serialStr;
    }

    public String getManuOrgCacheKey() {
        return manuOrgCacheKey;
    }

    public String getOrgCacheKey() {
        return orgCacheKey;
    }

    /**
     * Names both the page-cache entry and the bill field compared in checkCostAccountPermission.
     */
    public String getCostAccountCacheKey() {
        return costAccountCacheKey;
    }

    /**
     * False after any check in the last beforeDoOperation call cancelled the operation.
     */
    public boolean continueOperate() {
        return continueOp;
    }

}
