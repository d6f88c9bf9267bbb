/*
 * Supplies shared behaviour to allocation list pages. It blocks voucher operations unless every
 * selected row has status "C", and collects the distinct ids of the selected rows. It builds an
 * import parameter from the page cache and org cache, showing a tip and returning null on the
 * first failed check. It filters the list by the permitted manufacturing orgs. The static
 * viewAllocResult turns an allocation result into a notification or message, and
 * isDisableAutoAlloc reads a background parameter that switches off inner auto allocation.
 */
package kd.macc.pct.formplugin.feealloc;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.helper.CostCloseAccountHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.pct.common.constants.AllocResultEnum;
import kd.macc.pct.formplugin.base.BaseOrgAndCostAccountListPlugin;

import net.sf.json.JSONArray;

/**
 * 各类分配列表的父类
 *
 */
public class MfgAllocBaseListPlugin extends BaseOrgAndCostAccountListPlugin {

    public static final String closeBack_allocResult = "allocResult";
    public static final String closeBack_importResult = "importResult";

    public static final String PERMISSION_ALLOC = "80513208000000ac"; // 分配权限id
    public static final String PERMISSION_UNCONFIRM = "1GPB1I7J+IT0"; // 反确认权限id
    public static final String PERMISSION_CONFIRM = "4730fc9f000000ad"; // 确认权限id

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        BeforeItemClickEvent event = evt;
        // Only these four voucher operations are gated; all other toolbar clicks pass through
        // untouched.
        if ("previewvoucher".equals(event.getOperationKey())
                || "tracevoucher".equals(event.getOperationKey())
                || "deletevoucher".equals(event.getOperationKey())
                || "generatevoucher".equals(event.getOperationKey())) {
            BillList billList = (BillList) getControl("billlistap");
            ListSelectedRowCollection selRowCols = billList.getSelectedRows();
            // 校验单据是否为已确认状态，非已确认状态不允许进行凭证相关操作
            for (ListSelectedRow row : selRowCols) {
                // One row not in status "C" cancels the whole click. An empty selection never
                // enters the loop and is not cancelled.
                if (!StringUtils.equals("C", row.getBillStatus())) {
                    this.getView().showTipNotification(ResManager.loadKDString("操作失败，请选择已确认的单据。",
                            "MfgAllocBaseListPlugin_0", "macc-cad-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * 打开分配报告查询页面
     *
     * @param taskname
     * @param orgId
     * @param accountId
     */
    protected void openAllocReportPage(String taskname, String orgId, String accountId) {
        // Opens "cad_allocreport" in a new main tab with both filter panels hidden; the task name,
        // org and account travel as custom parameters for that page to read.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("cad_allocreport");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        showParameter.getCustomParams().put("taskname", taskname);
        showParameter.getCustomParams().put("orgId", orgId);
        showParameter.getCustomParams().put("accountId", accountId);
        this.getView().showForm(showParameter);
    }

    /***
     * 获取勾选的id列表
     *
     * @return
     */
    protected List<Long> getSelectIds() {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // Duplicates are dropped while first-seen order is kept, so rows with keys [5, 7, 5] give
        // [5, 7]. The cast requires Long primary keys.
        List<Long> ids = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            ListSelectedRow row = rows.get(i);
            Long id = (Long) row.getPrimaryKeyValue();
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * 获取当前列表数据的导入条件
     *
     * @return
     */
    protected MfgFeeAllocImportParam getPageImportDto() {
        // Every failed check below shows a tip and returns null, so callers must treat null as an
        // aborted operation.
        MfgFeeAllocImportParam importDto = new MfgFeeAllocImportParam();
        // 单据实体numner
        importDto.setEntityType(getBillEntityId());
        // 产品
        importDto.setAppnum(this.getView().getFormShowParameter().getAppId());
        if (CadEmptyUtils.isEmpty(this.getPageCache().get("costaccount"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。",
                    "MfgAllocBaseListPlugin_1", "macc-cad-formplugin", new Object[0]));
            return null;
        }
        List<Object> orgIds = this.getOrgCache();
        // Only the first cached org is used, and the list must be non-empty or get(0) throws.
        Long curOrgid = Long.valueOf(orgIds.get(0).toString());
        Long costaccount = Long.valueOf(this.getPageCache().get("costaccount"));
        List<Long> manuorgs = getSelectManuOrg(curOrgid);
        List<ComboItem> comboItems = getCostAccountComboItemListBy(orgIds);
        boolean isExistCostaccount = false;
        for (ComboItem item : comboItems) {
            // Looks for the cached cost account among the combo items offered for the cached orgs.
            if ((item.getValue()).equals(this.getPageCache().get("costaccount"))) {
                isExistCostaccount = true;
                break;
            }
        }

        if (!isExistCostaccount && CadEmptyUtils.isEmpty(this.getPageCache().get("costaccount"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。",
                    "MfgAllocBaseListPlugin_1", "macc-cad-formplugin", new Object[0]));
            return null;
        }

        importDto.setOrg(curOrgid);
        importDto.setCostaccount(costaccount);
        importDto.setManuorg(manuorgs);

        // The period always comes from the cost account's current period, not from the page
        // filter.
        Long curPeriod = PeriodHelper.getProjectCostAccountCurrentPeriod(costaccount);
        if (CadEmptyUtils.isEmpty(curPeriod)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前期间获取失败。",
                    "MfgAllocBaseListPlugin_2", "macc-cad-formplugin", new Object[0]));
            return null;
        }
        String periodId = this.getPageCache().get("period");
        // An empty cached period skips this check. A cached period different from the current one,
        // such as "12" against 13, is rejected.
        if (StringUtils.isNotEmpty(periodId)
                && !periodId.equals(String.valueOf(curPeriod))
        ) {
            this.getView().showTipNotification(ResManager.loadKDString("操作失败，不允许对非当前期间数据进行操作。",
                    "MfgAllocBaseListPlugin_3", "macc-cad-formplugin", new Object[0]));
            return null;
        }
        importDto.setPeriod(curPeriod);
        boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(curOrgid);
        // Factory mode requires both app "sca" and a multi-factory org. For any other app it stays
        // false even for a multi-factory org.
        importDto.setEnableFactory("sca".equals(importDto.getAppnum()) && enableMulFactory);

        if (importDto.isEnableFactory() && !CadEmptyUtils.isEmpty(importDto.getManuorg())) {
            // 校验成本账簿期间、生产组织是否关账
            for (Long manuorgId : importDto.getManuorg()) {
                // Manufacturing orgs are checked in list order, and the first closed one aborts
                // with its name in the message.
                if (CostCloseAccountHelper.checkIsCloseAccount(importDto.getOrg(), manuorgId, importDto.getCostaccount(), importDto.getPeriod())) {
                    // 生产组织（XXX）+成本账簿+当前期间已关账，不允许进行操作。
                    String msg = String.format(ResManager.loadKDString("生产组织（%s）+成本账簿+当前期间已关账，不允许进行操作。", "MfgAllocBaseListPlugin_4", "macc-cad-formplugin", new Object[0]),
                            getManuOrgName(importDto.getOrg(), manuorgId));
                    this.getView().showTipNotification(msg);
                    return null;
                }
            }
        }

        if (importDto.isEnableFactory() && !CadEmptyUtils.isEmpty(importDto.getManuorg())) {
            // 校验生产组织与成本中心是否存在对应关系
            List<Long> manuList;
            if (manuorgs.isEmpty()) {
                manuList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(curOrgid,
                        getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            } else {
                manuList = new ArrayList<>(manuorgs);
            }
            // Maps the manufacturing orgs to cost centers under this org. An empty result means no
            // mapping is maintained, and the operation is refused.
            Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(curOrgid, manuList,
                    this.getView().getFormShowParameter().getAppId());
            if (CadEmptyUtils.isEmpty(centerIds)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前核算组织下未维护“成本中心”与“生产组织”的对应关系。",
                        "MfgAllocBaseListPlugin_5", "macc-cad-formplugin", new Object[0]));
                return null;
            }
            importDto.setCostCenterIds(centerIds);
        }

        // 成本中心
        List<Object> costCenterIds = getCostCenterCache();
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            // The cost centers picked on the list filter are cast to Long, so the cache must hold
            // Long values.
            Set<Long> set = costCenterIds.stream().map(id -> (Long) id).collect(Collectors.toSet());
            importDto.setImportCostCenterIds(set);
        }

        return importDto;
    }

    /**
     * Parses the cached "manuorg" JSON array, for example "[101,102]" gives [101, 102]. A missing
     * or empty value, or a null first element as in "[null]", falls back to every manufacturing
     * org permitted for this org and entity. Each call returns a new list, so callers may change
     * it.
     */
    private List<Long> getSelectManuOrg(Long orgId) {
        List<Long> manuorg = null;
        String manuorgStr = this.getPageCache().get("manuorg");
        if (StringUtils.isNotEmpty(manuorgStr)) {
            manuorg = JSON.parseArray(manuorgStr, Long.class);
        }
        if (manuorg == null || manuorg.size() == 0 || manuorg.get(0) == null) {
            manuorg = new ArrayList<>(16);
            for (ComboItem item : ImportServiceHelper.getPermProOrgsByAccOrg(orgId,
                    getBillEntityId(), this.getView().getFormShowParameter().getAppId())) {
                manuorg.add(Long.valueOf(item.getValue()));
            }
        }
        return manuorg;
    }

    /**
     * 获取生产组织名称
     *
     * @param orgId   核算组织Id
     * @param manuOrg 生产组织Id
     * @return
     */
    private String getManuOrgName(Long orgId, Long manuOrg) {
        // Matches by the combo item's string value and returns its caption. It returns "" when the
        // org is not among the permitted ones.
        for (ComboItem item : ImportServiceHelper.getPermProOrgsByAccOrg(orgId,
                getBillEntityId(), this.getView().getFormShowParameter().getAppId())) {
            if (item.getValue().equals(manuOrg.toString())) {
                return item.getCaption().toString();
            }
        }
        return "";
    }

    /**
     * 查看分配结果
     *
     * @param allocResult
     * @param view
     */
    public static void viewAllocResult(MfgAllocResult allocResult, IFormView view) {
        // Verification messages take precedence, and no allocation status is shown when they
        // exist.
        if (allocResult.getVerifyMsgs() != null && !allocResult.getVerifyMsgs().isEmpty()) {
            // A single message of up to 50 characters appears as an error notification. Otherwise
            // all messages go into one dialog, each followed by CRLF: two messages "a" and "b"
            // give "a\r\nb\r\n".
            if (allocResult.getVerifyMsgs().size() == 1 && allocResult.getVerifyMsgs().get(0).length() <= 50) {
                // Message to the front end
                view.showErrorNotification(allocResult.getVerifyMsgs().get(0));
            } else {
                // Message to the front end
                StringBuilder sb = new StringBuilder();
                allocResult.getVerifyMsgs().forEach(t -> {
                    sb.append(t).append("\r\n");
                });
                view.showMessage(sb.toString());
            }
            return;
        }

        // A status matching none of the three values shows nothing.
        if (AllocResultEnum.ALLSUCCESS.getResult().equals(allocResult.getAllocStatus())) {
            view.showSuccessNotification(ResManager.loadKDString("分配成功。",
                    "MfgAllocBaseListPlugin_6", "macc-cad-formplugin", new Object[0]));
        } else if (AllocResultEnum.PartSUCCESS.getResult().equals(allocResult.getAllocStatus())) {
            view.showTipNotification(ResManager.loadKDString("分配完毕，有部分单据分配失败，详情请点击分配报告查询。",
                    "MfgAllocBaseListPlugin_7", "macc-cad-formplugin", new Object[0]));
        } else if (AllocResultEnum.Failure.getResult().equals(allocResult.getAllocStatus())) {
            view.showErrorNotification(ResManager.loadKDString("分配失败，请点击“分配报告”查看详情。",
                    "MfgAllocBaseListPlugin_8", "macc-cad-formplugin", new Object[0]));
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Adds the manufacturing org restriction only when one applies; a null filter leaves the
        // list query unchanged.
        QFilter manuOrgQFilter = this.getManuOrgQFilter();
        if (manuOrgQFilter != null) {
            e.getQFilters().add(manuOrgQFilter);
        }
    }

    /**
     * Reads a JSON array from the page cache under the given key and returns its first element as
     * a Long, so "[\"88\"]" gives 88. It returns null for an empty cache value, an empty array or
     * an empty first element.
     */
    protected Long getSelectOrgId(String key) {
        String orgId = this.getPageCache().get(key);
        if (CadEmptyUtils.isEmpty(orgId)) {
            return null;
        }
        JSONArray orgArr = JSONArray.fromObject(orgId);
        if (!orgArr.isEmpty()) {
            if (CadEmptyUtils.isEmpty(orgArr.getString(0))) {
                return null;
            }
            return Long.valueOf(orgArr.getString(0));
        }
        return null;
    }

    @Override
    protected QFilter getManuOrgQFilter() {
        QFilter manuOrgQf = null;
        // With no cached orgs, no filter is added.
        List<Object> orgIdList = this.getOrgCache();
        if (orgIdList != null) {
            String orgId = String.valueOf(orgIdList.get(0));
            boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(orgId));
            // An org without multi-factory needs no manufacturing org filter.
            if (!enableMultiFactory || StringUtils.isEmpty(orgId)) {
                return null;
            }
            // 根据该核算组织查出对应有权限的生产组织（控制的是明细里的生产组织字段）
            List<Long> userHasPermProOrgsByAccOrg = getSelectManuOrg(Long.parseLong(orgId));
            if (!CadEmptyUtils.isEmpty(userHasPermProOrgsByAccOrg)) {
                // Adding 0 keeps rows whose manuorg is 0 visible. With [101] the filter becomes
                // manuorg in [101, 0].
                userHasPermProOrgsByAccOrg.add(0L);
                manuOrgQf = new QFilter("manuorg", "in", userHasPermProOrgsByAccOrg);
            } else {
                // When no manufacturing org is permitted, only rows whose manuorg is 0 remain.
                manuOrgQf = new QFilter("manuorg", "=", 0L);
            }
        }
        return manuOrgQf;
    }

    public Boolean isDisableAutoAlloc() {
        // Reads the "disableInnerAutoAlloc" entry of "cad_bgparam" through the cache.
        QFilter filter = new QFilter("key", "=","disableInnerAutoAlloc");
        DynamicObject param = BusinessDataServiceHelper.loadSingleFromCache("cad_bgparam", "value",
                new QFilter[]{filter});
        // A missing parameter counts as disabled, so auto allocation is off unless the entry
        // exists and its value is false.
        if (param == null) {
            return Boolean.TRUE;
        } else {
            return param.getBoolean("value");
        }
    }

}
