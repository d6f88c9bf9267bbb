/*
 * Runs the edit form of a material consumption allocation bill, which spreads a material's used
 * quantity and amount over the cost-object rows of "entryentity" in proportion to each row's
 * allocation value. Lookup filters, locked fields and toolbar checks depend on whether the header
 * has a cost object (direct use) or not (common material). A change of cost driver or allocation
 * dimension opens a confirm dialog, and confirmCallBack handles the answer. Old and new values
 * pass between these handlers through page cache keys, and afterBindData reads any keys left after
 * the refresh to report a change that produced no allocation values. Manual allocation computes
 * row quantities and amounts, saves the bill and refreshes the view.
 */
package kd.macc.pct.formplugin.feealloc;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ElementHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.output.AllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.pct.common.utils.PctMatAllocHelper;

/**
 * The form registers itself in registerListener as the F7 listener for the row cost object, cost
 * driver, element and sub-element fields, so all four lookups arrive in beforeF7Select.
 */
public class MatAllocateEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * "0" and "2" are the values that propertyChanged writes under the "costDriverChange" cache
     * key. confirmCallBack reads them to choose between restoring the cost driver and restoring
     * the allocation dimension.
     */
    private static final String COST_DRIVER_CHANGE = "0";
    private static final String ALLOCDIM_CHANGE = "2";
    private static final String CONTINUE_PROPERTY_CHANGED_KEY = "continuePropertyChanged";
    private static final String CONTINUE_PROPERTY_CHANGED_VALUE = "0";
    private static final String BILL_STATUS_AUDITED = "C";
    private static final String BIZ_STATUS_NORMAL = "A";
    private static final String COST_DRIVER_STATUS_AUDITED = "C";
    private static final String ALLOC_CLASS_COST_OBJECT = "COSTOBJECT";

    @Override
    public void initialize() {
        super.initialize();
        // The form title is replaced only when the current app number is "eca".
        if ("eca".equals(AppIdHelper.getCurAppNum(getView())))
        {
            getView().setFormTitle(new LocaleString(ResManager.loadKDString("材料耗用归集", "MatAllocateEditPlugin_0", "macc-pct", new Object[0])));
        }


    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"tbmain", "advcontoolbarap"});
        this.addClickListeners(new String[]{"costdriver"});
        this.addClickListeners(new String[]{"processcostdriver"});
        // Each of these four controls sends its lookup to beforeF7Select, which switches on the
        // property name.
        BasedataEdit entryCostObject = (BasedataEdit) this.getControl("costobejctentry");
        entryCostObject.addBeforeF7SelectListener(this);
        BasedataEdit costDriver = (BasedataEdit) this.getControl("costdriver");
        costDriver.addBeforeF7SelectListener(this);
        BasedataEdit element = (BasedataEdit) this.getControl("elemententry");
        element.addBeforeF7SelectListener(this);
        BasedataEdit subelement = (BasedataEdit) this.getControl("subelemententry");
        subelement.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldName = e.getProperty().getName();
        // The filters added below are appended to the lookup list's own filter list, so they
        // narrow what the list already shows.
        List<QFilter> qFilters = ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().getQFilters();
        switch(fieldName) {
            case "costobejctentry":
                // Row cost objects exclude every id already on a row, including the row being
                // edited, and must belong to the header's cost center. When no cost center is set,
                // getPkVal returns 0 and the filter compares against 0.
                List<QFilter> filters = this.getEntryCostObjectFilters();
                filters.add(new QFilter("costcenter", "=", this.getPkVal("costcenter")));
                filters.add(new QFilter("producttype", "=", "C"));
                qFilters.addAll(filters);
                break;
            case "costdriver":
                // Cost drivers are limited by status, by allocation class "COSTOBJECT" and by the
                // app id of this form's show parameter.
                qFilters.add(new QFilter("status", "=", "C"));
                qFilters.add(new QFilter("allocclass", "=", "COSTOBJECT"));
                qFilters.add(new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId()));
                break;
            case "elemententry":
                qFilters.add(new QFilter("type","in",new String[]{"001"}));
                break;
            case "subelemententry":
                // When an element is set, only its sub-elements listed in cad_elementdetail are
                // offered. Without an element, only the type filter applies.
                DynamicObject elementDyn = (DynamicObject) this.getModel().getValue("elemententry");
                if (elementDyn != null) {
                    qFilters.add(new QFilter("id", "in", this.getSubElement(elementDyn.getLong("id"))));
                }
                qFilters.add(new QFilter("type","in",new String[]{"001"}));
                break;
        }

    }

    /**
     * Collects the subelement ids of the cad_elementdetail rows whose element equals elementId.
     * The set drops duplicates, and an element with no detail rows yields an empty set.
     */
    public Set<Long> getSubElement(long elementId) {
        Set<Long> subElementIds = new HashSet<>();
        QFilter qfElement = new QFilter("element", "=", elementId);
        DynamicObjectCollection elementDetail = QueryServiceHelper.query("cad_elementdetail", "subelement.id", new QFilter[]{qfElement});
        if (elementDetail.size() == 0) {
            return subElementIds;
        } else {

            for (DynamicObject ele : elementDetail) {
                subElementIds.add(ele.getLong("subelement.id"));
            }

            return subElementIds;
        }
    }

    /**
     * Rows with no cost object are skipped, so the "not in" list holds only ids that are actually
     * chosen, and its size is at most the row count.
     */
    private List<QFilter> getEntryCostObjectFilters() {
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        List<Long> costObjectIds = new ArrayList<>(entrys.size());
        entrys.forEach((s) -> {
            if (s.getDynamicObject("costobejctentry") != null) {
                costObjectIds.add(s.getDynamicObject("costobejctentry").getLong("id"));
            }

        });
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("id", "not in", costObjectIds));
        filters.add(new QFilter("billstatus", "=", "C"));
        filters.add(new QFilter("bizstatus", "=", "A"));
        return filters;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Field states are set before the early return below, so direct-use bills also get them.
        this.disableFields();
        this.changManuorgStatus();
        DynamicObject costobject = this.getModel().getDataEntity().getDynamicObject("costobject");
        // With a header cost object the bill is direct use, and none of the cost driver messages
        // apply.
        if (costobject != null) {
            return;
        }
        DynamicObject costdriver = this.getModel().getDataEntity().getDynamicObject("costdriver");
        // propertyChanged writes newDriverId and newDriverName when the user picks another driver.
        // After the confirmed re-allocation and refresh, these keys show which driver the user
        // asked for.
        String newstd = this.getPageCache().get("newDriverId");
        String newstdName = this.getPageCache().get("newDriverName");
        // The error is shown only when no driver is bound and none is pending in the cache.
        if (costdriver == null && CadEmptyUtils.isEmpty(newstd)) {
            String tips = ResManager.loadKDString("分配标准为空，请先选择分配标准。", "MatAllocateEditPlugin_1", "macc-pct", new Object[0]);
            this.getView().showErrorNotification(tips);
            return;
        }

        String costdriverId = costdriver == null ? "" : costdriver.getString("id");
        // Example: the cache holds driver 123 with its name, but the refreshed bill still has
        // driver 456. The keys are removed and the message names the chosen driver. When the ids
        // match, the keys stay in the cache.
        if (StringUtils.isNotEmpty(newstd) && !costdriverId.equals(newstd)&& StringUtils.isNotEmpty(newstdName)) {
            this.getPageCache().remove("newDriverId");
            this.getPageCache().remove("newDriverName");
            String tips = String.format(ResManager.loadKDString("所选分配标准%s没有对应的分配标准值，请维护后再进行修改分配标准。", "MatAllocateEditPlugin_2", "macc-pct", new Object[0]), newstdName);
            this.getView().showErrorNotification(tips);
            return;
        }
        // The allocation dimension gets the same check, using the newAllocdim key that
        // propertyChanged writes.
        String newAllocdim=this.getPageCache().get("newAllocdim");
        String allocdim=this.getModel().getDataEntity().getString("allocdim");
        if (StringUtils.isNotEmpty(newAllocdim) && !newAllocdim.equals(allocdim)){
            this.getPageCache().remove("newAllocdim");
            String allocdimTips = ResManager.loadKDString("所选分配标准和分配维度没有对应的分配标准值，请确认分配维度。", "MatAllocateEditPlugin_21", "macc-pct", new Object[0]);
            this.getView().showErrorNotification(allocdimTips);
        }
    }

    /**
     * A confirmed bill (allocstatus equal to ALLOCSTATUS_CONFIRM) disables the content panel and
     * the confirm button and hides the allocate button. Independently, the driver, the entry grid
     * and the allocation dimension are editable only for a common material.
     */
    private void disableFields() {

        DynamicObject mainData = this.getModel().getDataEntity();
        String allocStatus = mainData.getString("allocstatus");
        boolean isConfirm = ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(allocStatus);
        this.getView().setEnable(!isConfirm, new String[]{"contentpanelflex", "bar_confirm"});
        this.getView().setVisible(!isConfirm, new String[]{"bar_allocate"});
        boolean isCommonMat = this.isCommonMaterial();
        this.getView().setEnable(isCommonMat, new String[]{"costdriver","entryentity"});
        this.getView().setEnable(isCommonMat, new String[]{"allocdim"});
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {

        // Row add and delete messages are collected in tips and shown once after the switch, which
        // also cancels the click. bar_confirm cancels directly, because its checks show their own
        // errors.
        String tips = null;
        switch(e.getItemKey()) {
            case "add_row":
                if (!this.isCommonMaterial()) {
                    tips = ResManager.loadKDString("不能增行。不是共耗材料。", "MatAllocateEditPlugin_3", "macc-pct", new Object[0]);
                }
                break;
            case "del_row":
                if (!this.isCommonMaterial()) {
                    tips = ResManager.loadKDString("不能删行。不是共耗材料。", "MatAllocateEditPlugin_4", "macc-pct", new Object[0]);
                }
                break;
            case "bar_confirm":
                String useType = (String)this.getModel().getValue("usetype");
                // A direct-use bill skips all confirm checks.
                boolean isDirMat = ScaAllocEnum.USETYPE_DRIECT.getValue().equals(useType);
                if (isDirMat) {
                    break;
                }
                // The amount consistency check runs only after check passes, so at most one error
                // appears. This check requires both allocation values and sub-elements on every
                // row.
                if (!this.check(ResManager.loadKDString("不能确认。", "MatAllocateEditPlugin_5", "macc-pct", new Object[0]), true, true)) {
                    e.setCancel(true);
                } else if (!this.checkAmountConsistency()) {
                    e.setCancel(true);
                }
                break;
            default:
                break;
        }

        if (StringUtils.isNotEmpty(tips)) {
            this.getView().showTipNotification(tips);
            e.setCancel(true);
        }
    }

    /**
     * A bill counts as common material when the header cost object is empty, the same test
     * afterBindData uses.
     */
    private boolean isCommonMaterial() {
        return this.getModel().getValue("costobject") == null;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate)e.getSource();
        String operateKey = formOperate.getOperateKey();
        switch(operateKey) {
            // op_confirm goes ahead, but first marks the allocation type manual when the model has
            // unsaved changes.
            case "op_confirm":
                if (this.getModel().getDataChanged()) {
                    this.getModel().setValue("alloctype", ScaAllocEnum.ALLOCTYPE_MANUAL.getValue());
                }

                return;
            case "op_allocate":
                // op_allocate is replaced by the form-side manualAlloc, and the platform operation
                // is cancelled.
                this.manualAlloc();
                e.setCancel(true);
                return;
            default:
        }
    }

    /**
     * Checks run in this order: driver set, rows present, then for each row the cost object, the
     * sub-element (when checkSubelement) and a non-empty, non-zero allocation value (when
     * checkAllocValue). The first failure shows one error and returns false. Errors carry the
     * opTypeErr prefix, except the sub-element message.
     */
    private boolean check(String opTypeErr, boolean checkAllocValue, boolean checkSubelement) {
        DynamicObject costdriver = this.getModel().getDataEntity().getDynamicObject("costdriver");
        if (costdriver == null) {
            String str = String.format(ResManager.loadKDString("%s分配标准为空，请先选择分配标准。", "MatAllocateEditPlugin_6", "macc-pct", new Object[0]), opTypeErr);
            this.getView().showErrorNotification(str);
            return false;
        } else {
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
            if (CadEmptyUtils.isEmpty(entrys)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s没有符合的分配标准值。", "MatAllocateEditPlugin_7", "macc-pct", new Object[0]), opTypeErr));
                return false;
            } else {
                for (DynamicObject row : entrys) {
                    String str;
                    if (row.getDynamicObject("costobejctentry") == null) {
                        str = String.format(ResManager.loadKDString("%s存在分配明细行的所属成本核算对象为空。", "MatAllocateEditPlugin_8", "macc-pct", new Object[0]), opTypeErr);
                        this.getView().showErrorNotification(str);
                        return false;
                    }

                    if (checkSubelement && row.getDynamicObject("subelemententry") == null) {
                        this.getView().showErrorNotification(ResManager.loadKDString("存在分配明细行的成本子要素为空。", "MatAllocateEditPlugin_9", "macc-pct", new Object[0]));
                        return false;
                    }

                    if (checkAllocValue && CadEmptyUtils.isEmpty(row.getBigDecimal("allocvalue"))) {
                        str = String.format(ResManager.loadKDString("存在分配明细行的分配标准值为空或者为0。", "MatAllocateEditPlugin_10", "macc-pct", new Object[0]), opTypeErr);
                        this.getView().showErrorNotification(str);
                        return false;
                    }
                }

                return true;
            }
        }
    }

    /**
     * Direct-use bills only get a tip. Otherwise check runs without requiring allocation values or
     * sub-elements. If any row's value is empty or zero, the user is asked to delete those rows,
     * and the "manualAlloc" callback then removes them and calls this method again.
     */
    private void manualAlloc() {
        String useType = (String)this.getModel().getValue("usetype");
        boolean isDirMat = ScaAllocEnum.USETYPE_DRIECT.getValue().equals(useType);
        if (isDirMat) {
            this.getView().showTipNotification(ResManager.loadKDString("当前单据已找到所属成本核算对象，无需再次分配。", "MatAllocateEditPlugin_11", "macc-pct", new Object[0]));
        } else if (this.check(ResManager.loadKDString("不能分配。", "MatAllocateEditPlugin_12", "macc-pct", new Object[0]), false, false)) {

            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");

            for (DynamicObject row : entrys) {
                if (CadEmptyUtils.isEmpty(row.getBigDecimal("allocvalue"))) {
                    String tips = ResManager.loadKDString("存在分配明细行的分配标准值为空或者为0，不能进行分配。确认删除数据再进行分配？", "MatAllocateEditPlugin_13", "macc-pct", new Object[0]);
                    this.getView().showConfirm(tips, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("manualAlloc"));
                    return;
                }
            }

            // The currency must be set here. The quantity precision stays 0 when the material has
            // no base unit.
            int amtPrecision = this.getModel().getDataEntity().getDynamicObject("currency").getInt("amtprecision");
            BigDecimal useAmount =  this.getModel().getDataEntity().getBigDecimal("useamount");
            BigDecimal useQty =  this.getModel().getDataEntity().getBigDecimal("useqty");
            int matUnitPrecision = 0;
            DynamicObject materialDyn = this.getModel().getDataEntity().getDynamicObject("material");
            if (materialDyn == null) {
                this.getView().showTipNotification(ResManager.loadKDString("物料为空，不能进行手工分配。", "MatAllocateEditPlugin_14", "macc-pct", new Object[0]));
                return;
            }

            DynamicObject baseUnit = materialDyn.getDynamicObject("baseunit");
            if (baseUnit != null) {
                matUnitPrecision = baseUnit.getInt("precision");
            }

            DynamicObject mainItem = this.getModel().getDataEntity(true);
            // Init mode opens before the loops, and both exits below, the zero-total error and the
            // successful save, call endInit.
            this.getModel().beginInit();
            BigDecimal totalAllocVal = BigDecimal.ZERO;
            BigDecimal maxVal = null;

            // Sums the allocation values and keeps the largest one for the remainder step.
            for (DynamicObject row : entrys) {
                BigDecimal val = row.getBigDecimal("allocvalue");
                if (maxVal == null || maxVal.compareTo(val) < 0) {
                    maxVal = val;
                }
                totalAllocVal = totalAllocVal.add(val);
            }

            // Every row is non-zero at this point, but negative values can still bring the sum to
            // zero or below, for example 5 and -5. That stops the allocation.
            if (totalAllocVal.compareTo(BigDecimal.ZERO) <= 0) {
                this.getModel().endInit();
                String str = ResManager.loadKDString("分配失败，分配标准值总和不能小于或等于0，请确认数据。", "MatAllocateEditPlugin_15", "macc-pct", new Object[0]);
                this.getView().showErrorNotification(str);
            } else {
                // index marks the row that absorbs rounding differences. qtyDiff and amountDiff
                // start at the header totals and lose each row's rounded share.
                int index = -1;
                int i = 0;
                BigDecimal maxQty = BigDecimal.ZERO;
                BigDecimal maxAmount = BigDecimal.ZERO;
                BigDecimal amountDiff = useAmount;
                BigDecimal qtyDiff = useQty;
                Long materialId = materialDyn.getLong("id");
                Long orgId = this.getModel().getDataEntity().getLong("org.id");
                // Default element and sub-element ids for this material and org. Index 0 is the
                // element and index 1 the sub-element, as written below.
                Map<Long, Long[]> matSubEleMap = ElementHelper.getDefSubEles(orgId, Collections.singleton(materialId));
                Long[] matEleArr = matSubEleMap.get(materialId);

                for (DynamicObject entry : entrys) {
                    // The rate is kept to 12 decimals with rounding mode 4 (HALF_UP). Quantity and
                    // amount are rounded to the unit precision and the amount precision. Example:
                    // values 1, 1, 1 and amount 100 at precision 2 give 33.33 per row and a
                    // remainder of 0.01.
                    BigDecimal rate = entry.getBigDecimal("allocvalue").divide(totalAllocVal, 12, 4);
                    BigDecimal qty = useQty.multiply(rate).setScale(matUnitPrecision, 4);
                    BigDecimal amount = useAmount.multiply(rate).setScale(amtPrecision, 4);
                    this.getModel().setValue("qty", qty, i);
                    this.getModel().setValue("amount", amount, i);
                    // Every row equal to the maximum overwrites index, so the last such row takes
                    // the remainder. In the example, the third row becomes 33.34.
                    if (entry.getBigDecimal("allocvalue").compareTo(maxVal) == 0) {
                        index = i;
                        maxQty = qty;
                        maxAmount = amount;
                    }

                    qtyDiff = qtyDiff.subtract(qty);
                    amountDiff = amountDiff.subtract(amount);
                    // Defaults fill only rows that lack either the element or the sub-element, and
                    // both fields are overwritten together.
                    if (matEleArr != null && (entry.getDynamicObject("subelemententry") == null || entry.getDynamicObject("elemententry") == null)) {
                        this.getModel().setValue("subelemententry_id", matEleArr[1], i);
                        this.getModel().setValue("elemententry_id", matEleArr[0], i);
                    }

                    ++i;
                }

                // Adding the remainder makes the row amounts sum exactly to useamount, which
                // checkAmountConsistency requires at confirm.
                if (index >= 0) {
                    this.getModel().setValue("qty", maxQty.add(qtyDiff), index);
                    this.getModel().setValue("amount", maxAmount.add(amountDiff), index);
                }

                // Header stamps are set on mainItem: manual type, allocated status, current time,
                // current user and public use type. mainItem is then saved and the view refreshed.
                mainItem.set("alloctype", ScaAllocEnum.ALLOCTYPE_MANUAL.getValue());
                mainItem.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
                mainItem.set("allocatedate", new Date());
                mainItem.set("alloctor", RequestContext.get().getCurrUserId());
                mainItem.set("usetype", ScaAllocEnum.USETYPE_PUBLIC.getValue());
                this.getModel().endInit();
                SaveServiceHelper.save(new DynamicObject[]{mainItem});
                this.getView().showSuccessNotification(ResManager.loadKDString("分配成功。", "MatAllocateEditPlugin_16", "macc-pct", new Object[0]));
                this.getView().invokeOperation("refresh");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Only successful operations are handled. Confirm and unconfirm just refresh the view.
        if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            QFilter filter;
            switch(e.getOperateKey()) {
                case "op_confirm":
                case "op_unconfirm":
                    this.getView().invokeOperation("refresh");
                    break;
                case "op_allocate":
                    // The message for op_allocate depends on whether any successfully processed id
                    // in cad_costcenteralloc still has allocstatus "0".
                    filter = new QFilter("id", "in", e.getOperationResult().getSuccessPkIds());
                    filter.and("allocstatus", "=", "0");
                    if (QueryServiceHelper.exists("cad_costcenteralloc", filter.toArray())) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("分配操作完成，存在分配失败的单据，请查看分配报告。", "MatAllocateEditPlugin_17", "macc-pct", new Object[0]));
                    } else {
                        this.getView().showSuccessNotification(ResManager.loadKDString("分配操作完成。", "MatAllocateEditPlugin_18", "macc-pct", new Object[0]));
                    }
                    break;
                default:
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
       // Only the first entry of the change set is read, so newValue, oldValue and index describe
       // a single change.
       final Object newValue = e.getChangeSet()[0].getNewValue();
       final Object oldValue = e.getChangeSet()[0].getOldValue();
       final int index = e.getChangeSet()[0].getRowIndex();
       String tips = ResManager.loadKDString("调整分配标准或分配维度时会重新分配。确认调整？", "MatAllocateEditPlugin_19", "macc-pct", new Object[0]);
       final String s = e.getProperty().getName();
       switch(s) {
            case"costdriver":
                 if ("0".equals(this.getPageCache().get("continuePropertyChanged"))) {
                   this.getPageCache().remove("continuePropertyChanged");

                 } else if (newValue == null) {

                     // Clearing the driver empties every row's allocation value without asking.
                     this.cleanAllocValue();
                 } else {
                     final String id = ((DynamicObject)newValue).getString("id");

                    // A new id equal to the cached oldDriverId is ignored.
                    if(kd.bos.dataentity.utils.StringUtils.equals(id,this.getPageCache().get("oldDriverId"))){
                        return;
                    }
                    // The old driver id and costDriverChange "0" are cached only when a previous
                    // driver existed. Without them, a cancel has nothing to restore.
                    if (oldValue!=null) {

                        final  String id1 = ((DynamicObject)oldValue).getString("id");
                        this.getPageCache().put("oldCostDriverId", id1);
                        this.getPageCache().put("costDriverChange", "0");
                    }

                    // showConfirm does not wait for the answer. The new id and name are cached
                    // right after it and are read by afterBindData once the re-allocation refresh
                    // rebinds the form.
                    this.getView().showConfirm(tips, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("allocConfim"));

                        this.getPageCache().put("newDriverName", ((DynamicObject)newValue).getString("name"));

                 this.getPageCache().put("newDriverId", id);
                 }

            break;
            case"allocdim":

                this.getPageCache().put("oldAllocdim", oldValue == null ? "" : oldValue.toString());
                this.getPageCache().put("costDriverChange", "2");
                this.getView().showConfirm(tips, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("allocConfim"));
                this.getPageCache().put("newAllocdim", newValue == null ? "" : newValue.toString());

            break;
            case"qty":
                BigDecimal qty = (BigDecimal)newValue;
                this.getModel().setValue("amount", qty.multiply((BigDecimal)this.getModel().getValue("price", index)), index);
                break;
            case"amount":
                final DynamicObject currency = this.getModel().getDataEntity().getDynamicObject("currency");
                // A row amount change sets price to amount divided by quantity, rounded to the
                // currency price precision with HALF_UP, or to 0 when the quantity is zero.
                // Example: 10 / 3 at precision 4 gives 3.3333.
                final int priceprecision = currency.getInt("priceprecision");
                final BigDecimal amount = (BigDecimal)newValue;
                final BigDecimal quantity = (BigDecimal)this.getModel().getValue("qty", index);
                this.getModel().setValue("price", (quantity.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO : amount.divide(quantity, priceprecision, 4), index);
                break;
            case"elemententry":
                if ("false".equals(this.getPageCache().get("isRemove"))) {
                    this.getModel().setValue("subelemententry", null, index);
                    this.getPageCache().put("isRemove", "true");
                }
                if (newValue == null) {
                    // Removing the element also clears the row's sub-element.
                    this.getModel().setValue("subelemententry", null, index);
                }
            break;
            case"subelemententry":
                this.writeBackElement((DynamicObject)newValue, index);
                break;
            case"org":
                this.changManuorgStatus();
                break;
        }
    }

    /**
     * Acts only when a sub-element is chosen and the row has no element. The element of one
     * matching cad_elementdetail row is written back; when no detail row matches, the row is left
     * as is.
     */
    private void writeBackElement(DynamicObject subEle, int index) {
        if (subEle != null && this.getModel().getValue("elemententry", index) == null) {
            long subElementId = subEle.getLong("id");
            QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
            DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_elementdetail", "element", new QFilter[]{qfSubElement});
            if (dySubElement != null) {
                this.getModel().setValue("elemententry", dySubElement.getLong("element"), index);
                this.getPageCache().put("isRemove", "false");
            }
        }
    }

    private void cleanAllocValue() {
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        // Clears allocvalue on every row, from index 0 to the current row count.
        for(int i = 0; i < rowCount; ++i) {
            this.getModel().setValue("allocvalue", null, i);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // On "yes", the helper re-allocates the current bill data. The view refreshes whether or
        // not the report holds errors, so afterBindData can compare the cached new driver with the
        // bound one.
        if ("allocConfim".equals(e.getCallBackId()) && "yes".equalsIgnoreCase(e.getResultValue())) {
            DynamicObject mainData = this.getModel().getDataEntity();
            AllocResult result = PctMatAllocHelper.matAlloc(mainData);
            if (result.isReportContainError()) {
                this.getView().showErrorNotification(ResManager.loadKDString("分配失败，请查看分配报告。", "MatAllocateEditPlugin_20", "macc-pct", new Object[0]));
            }

            this.getView().invokeOperation("refresh");
        } else if ("manualAlloc".equals(e.getCallBackId()) && "yes".equalsIgnoreCase(e.getResultValue())) {
            // Rows with an empty or zero allocation value are removed, then manualAlloc runs
            // again. If every row is removed, check reports that there are no rows.
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
            List<DynamicObject> removeEntrys = Lists.newArrayList();

            for (DynamicObject row : entrys) {
                if (CadEmptyUtils.isEmpty(row.getBigDecimal("allocvalue"))) {
                    removeEntrys.add(row);
                }
            }

            entrys.removeAll(removeEntrys);
            this.manualAlloc();
        } else if ("allocConfim".equalsIgnoreCase(e.getCallBackId()) && "Cancel".equalsIgnoreCase(e.getResultValue())) {
            String costDriverChange = this.getPageCache().get("costDriverChange");
            String idStr = null;
            Long id = 0L;
            // On cancel, the cached old value is restored in init mode, and then the cache keys
            // are cleared.
            this.getModel().beginInit();
            if ("0".equals(costDriverChange)) {
                idStr = this.getPageCache().get("oldCostDriverId");
                // With no cached old driver id, the method returns here.
                if(CadEmptyUtils.isEmpty(idStr)){
                    return;
                }
                id = Long.valueOf(idStr);
                this.getModel().setValue("costdriver", id);
                this.getView().updateView("costdriver");
            } else if ("2".equals(costDriverChange)) {
                String oldAllocdim = this.getPageCache().get("oldAllocdim");
                this.getModel().setValue("allocdim", oldAllocdim);
                this.getView().updateView("allocdim");
            }

            this.getModel().endInit();
            this.getPageCache().remove("oldCostDriverId");
            this.getPageCache().remove("oldAllocdim");
            this.getPageCache().remove("costDriverChange");
            this.getPageCache().remove("newAllocdim");
        }

    }

    /**
     * A null header amount counts as zero and null row amounts are skipped. compareTo ignores
     * scale, so 100 and 100.00 are equal.
     */
    private boolean checkAmountConsistency() {
        BigDecimal useAmount = this.getModel().getDataEntity().getBigDecimal("useamount");
        if (useAmount == null) {
            useAmount = BigDecimal.ZERO;
        }

        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        BigDecimal entryTotal = BigDecimal.ZERO;

        for (DynamicObject row : entrys) {
            BigDecimal amt = row.getBigDecimal("amount");
            if (amt != null) {
                entryTotal = entryTotal.add(amt);
            }
        }

        if (useAmount.compareTo(entryTotal) != 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("金额与分配金额合计不相等，请检查数据。", "MatAllocateEditPlugin_22", "macc-pct", new Object[0]));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the id of the header reference field, or 0 when the field is empty.
     */
    private long getPkVal(String field) {
        DynamicObject mainItem = this.getModel().getDataEntity();
        DynamicObject item = mainItem.getDynamicObject(field);
        return Optional.ofNullable(item).map((s) -> {
            return s.getLong("id");
        }).orElse(0L);
    }

    private void changManuorgStatus() {
        DynamicObject accountorg = (DynamicObject)this.getModel().getValue("org");
        // The manufacturing org field is shown only when an org is set and OrgHelper reports
        // multi-factory enabled for it, and hidden otherwise.
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long)accountorg.getPkValue())) {
            this.getView().setVisible(true, new String[]{"manuorg"});
        } else {
            this.getView().setVisible(false, new String[]{"manuorg"});
        }

    }
}
