/*
 * Drives the edit form of a fee bill that is tied to a cost account, cost center, cost object,
 * project and WBS. registerListener attaches F7 filters so each picker lists only records matching
 * the bill's org, cost account, project or WBS. propertyChanged cascades edits across fields: org
 * picks the cost account, which sets currency, period and manuorg, while costobject, projectnumber
 * and wbs fill one another and convert totalamount into the project currency. afterBindData and
 * beforeDoOperation lock fields on saved or derived bills and check the book date on save. The
 * plugin also opens source bills for "searchup", unaudits before a confirmed delete, and stamps
 * imported rows.
 */
package kd.macc.pct.formplugin.feealloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Form plugin and F7 listener for the same form; beforeF7Select receives picker events only for
 * the controls that initFilter registers it on.
 */
public class MfgfeeBillEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(MfgfeeBillEdit.class);

    /**
     * 界面事件监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registration must happen in registerListener, before any picker opens, or beforeF7Select
        // would never be called for these fields.
        initFilter();
    }

    /**
     * Only the costobject control is null-checked, so a layout without that field still opens; the
     * other six controls are used as returned.
     */
    private void initFilter() {
        //成本中心
        BasedataEdit costCenterInput = (BasedataEdit) this.getControl("costcenter");
        costCenterInput.addBeforeF7SelectListener(this);
        //成本账簿
        BasedataEdit costaccountInput = (BasedataEdit) this.getControl("costaccount");
        costaccountInput.addBeforeF7SelectListener(this);
        // 费用项目
        BasedataEdit expenseItem = this.getControl("expenseitem");
        expenseItem.addBeforeF7SelectListener(this);
        //成本对象
        BasedataEdit costObjectInput = (BasedataEdit) this.getControl("costobject");
        if(costObjectInput != null){
            costObjectInput.addBeforeF7SelectListener(this);
        }
        // 制造组织
        BasedataEdit manuOrg = this.getControl("manuorg");
        manuOrg.addBeforeF7SelectListener(this);
        // 项目
        BasedataEdit project = this.getControl("projectnumber");
        project.addBeforeF7SelectListener(this);
        // WBS
        BasedataEdit wbs = this.getControl("wbs");
        wbs.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // The filters appended below go into the picker's own filter list, so each one narrows the
        // records the list shows.
        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> qList = filterParameter.getQFilters();
        QFilter qf;
        switch (name) {
            case "costcenter":
                DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
                // With no org there is nothing to filter by, so a filter on id -1 is added to make
                // the cost center list come up empty instead of unfiltered.
                if (CadEmptyUtils.isEmpty(org)) {
                    qList.add(new QFilter("id", "=", -1L));
                    return;
                }
                // The cost center filter is built from the org id, the current app id and this
                // bill's entity name from getBillEntityId.
                QFilter orgQf = CostCenterHelper.getCostCenterFilter(org.getLong("id"), null, getView().getFormShowParameter().getAppId(), getBillEntityId());
                qList.add(orgQf);
                break;
            case "costaccount":
                org = this.getModel().getDataEntity().getDynamicObject("org");
                if (CadEmptyUtils.isEmpty(org)){
                    qList.add(new QFilter("id", "=", -1L));
                    return;
                }

                // Cost account choices are limited to the accounts that StartCostHelper reports as
                // enabled for this org in the current app.
                QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnabledCostAccountIdsFilter(
                        org.getLong("id"), getView().getFormShowParameter().getAppId());
                qList.add(enabledCostAccountIdsFilter);
                break;
            case "costobject":
                Long costAccountId = this.getModel().getDataEntity().getLong("costaccount.id");
                //获取同成本账簿下的成本对象
                qList.add(new QFilter("costaccount", "in", new long[]{0L, costAccountId.longValue()}));
                Object value = this.getModel().getValue("wbs");
                // Once a WBS is picked, only cost objects with bill status "C" and the WBS
                // business type are offered, matching what setCostObjectByWbs looks up.
                if (value != null) {
                    qList.add(new QFilter("billstatus", "=", "C"));
                    qList.add(new QFilter("biztype", "=", CostObjectEnum.BIZTYPE_WBS.getValue()));
                }
                break;
            case "manuorg":
                Long orgId = this.getModel().getDataEntity().getLong("org.id");
                // Unlike costcenter, a missing org here cancels the picker and shows a tip instead
                // of showing an empty list.
                if (CadEmptyUtils.isEmpty(orgId)){
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“核算组织”。", "MfgfeeBillEdit_0", "macc-pct", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Manufacturing orgs are limited to those the user has permission on under the
                // accounting org, for this bill entity and app.
                List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId,getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(getView()));
                qf = new QFilter("id", "in", hasPermOrgIdsByOrgViewType);
                qList.add(qf);
                break;
            case "projectnumber":
                org = this.getModel().getDataEntity().getDynamicObject("org");
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“核算组织”。", "MfgfeeBillEdit_0", "macc-pct", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObject costObject = this.getModel().getDataEntity().getDynamicObject("costobject");
                // With a cost object chosen, the only project offered is the cost object's own,
                // and the return skips the base-data filter below.
                if (costObject != null) {
                    qList.add(new QFilter("id", "=", costObject.getLong("projectnumber.id")));
                    return;
                }
                // Without a cost object, projects come from the org's base-data scope and must
                // have status 'C'.
                QFilter qfPro = BaseDataServiceHelper.getBaseDataFilter("bd_project", org.getLong("id"));
                qfPro.and(new QFilter("status", "=", Character.valueOf('C')));
                qList.add(qfPro);
                break;
            case "wbs":
                org = this.getModel().getDataEntity().getDynamicObject("org");
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“核算组织”。", "MfgfeeBillEdit_0", "macc-pct", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                Long projectId = this.getModel().getDataEntity().getLong("projectnumber.id");
                QFilter qfWbs = BaseDataServiceHelper.getBaseDataFilter("bd_wbs", org.getLong("id"));
                // A chosen project narrows WBS to that project; with no project, every status-'C'
                // WBS in the org's scope is offered.
                if (!CadEmptyUtils.isEmpty(projectId)) {
                    qfWbs.and(new QFilter("project", "=", projectId));
                }

                qfWbs.and(new QFilter("status", "=", Character.valueOf('C')));
                qList.add(qfWbs);
                break;
            case "expenseitem":
                // The listener is registered for expenseitem, but no filter is added, so the
                // picker keeps its default list.
                break;
        }
    }

    /**
     * Returns the name of the model's data entity type, which the costcenter and manuorg filters
     * pass on as the bill entity key; it is protected, so a subclass can supply another key.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }
    @Override
    public void afterBindData(EventObject e) {
        Long id = (Long) this.getModel().getValue("id");
        logger.info("MfgfeeBillEditPlugin afterBindData id=>{}",id);
        boolean flag = false;
        // Only an id that is already stored in pct_mfgfee counts as saved; a fresh bill with id 0
        // or an unsaved id skips setBillEnable.
        if (id != null && id != 0) {
            QFilter filter = new QFilter("id", "=", id);
            flag = QueryServiceHelper.exists("pct_mfgfee", filter.toArray());
        }
        if (id != null && id != 0 && flag) {
            setBillEnable();
        }
        // This runs after setBillEnable, so org and costaccount end up locked even when
        // setBillEnable enabled costaccount.
        this.getView().setEnable(false, new String[]{"org", "costaccount"});
        DynamicObject costObject = this.getModel().getDataEntity().getDynamicObject("costobject");
        // projectnumber and wbs are copied from the cost object when one is set, so they stay
        // editable only while costobject is empty.
        this.getView().setEnable(costObject == null, new String[]{"projectnumber", "wbs"});
        //非新增状态下单据编号不可编辑
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (!OperationStatus.ADDNEW.equals(status)) {
            this.getView().setEnable(false, new String[]{"billno"});
        }
        setVisibleGroupEliminPrice();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The list passes org, costcenter and costaccount as custom params; initByListData copies
        // them in before the defaults below.
        this.initByListData();
        this.getModel().setValue("sourcetype", "NEW");
        Object bookDate = this.getModel().getValue("bookdate");
        // The exchange date defaults to the book date, which initByListData may have just set to
        // the end of the current period.
        if (bookDate != null) {
            this.getModel().setValue("exchdate", bookDate);
        }
        // Marks the model unchanged, so the prefilled defaults are not treated as edits made by
        // the user.
        this.getModel().setDataChanged(false);
    }

    /**
     * 统驭账簿且抵消内部价格时隐藏新增按钮，非当前账簿的单据同时隐藏保存按钮
     */
    private void setVisibleGroupEliminPrice() {
        Object costAccount = this.getView().getFormShowParameter().getCustomParam("costaccount");
        // The costaccount custom param is parsed as a long here and again below; a value that is
        // not numeric would throw NumberFormatException.
        if (costAccount != null && GroupCostHelper.isGroupCostAccount(Long.parseLong(costAccount.toString()))) {
            if (GroupCostHelper.isEliminPrice(Long.parseLong(costAccount.toString()))) {
                this.getView().setVisible(false, new String[]{"bar_new"});
                // Comparing the bill's own account with the list's account hides save as well when
                // the bill belongs to another account.
                if (this.getModel().getDataEntity().getLong("costaccount.id") != Long.parseLong(costAccount.toString())) {
                    this.getView().setVisible(false, new String[]{"bar_new", "bar_save"});
                }
            }
        }
    }

    private void setBillEnable() {
        //新增或复制时可编辑
        Object operate = this.getView().getFormShowParameter().getCustomParam("operate");
        // The "operate" param is written by beforeDoOperation for new and copy, and it stays on
        // the show parameter for later binds of the same view.
        if (StringUtils.isNotBlank(operate) && (StringUtils.equals("new", operate.toString()) || StringUtils.equals("copy", operate.toString()))) {
            setEnable(true);
        } else {
            String srcSys = this.getModel().getDataEntity().getString("srcbillnum");
            // A bill with a source bill number was generated from another bill, so its fields are
            // locked.
            if (StringUtils.isNotBlank(srcSys)) {
                setEnable(false);
            } else {
                // A manual bill is still locked when a pct_costcenterinalloc row with srctype "A"
                // points back to it through expbillid.
                QFilter centerFilter = new QFilter("expbillid", "=", this.getModel().getDataEntity().getLong("id"));
                centerFilter.and("srctype", "=", "A");
                boolean cooExists = QueryServiceHelper.exists("pct_costcenterinalloc", centerFilter.toArray());
                boolean flag = true;
                if (cooExists)
                    flag = false;
                setEnable(flag);
            }
        }
    }

    /**
     * @param flag 是否可编辑
     */
    private void setEnable(boolean flag) {
        this.getView().setEnable(flag, new String[]{"costaccount"});
        this.getView().setEnable(flag, new String[]{"manuorg"});
        this.getView().setEnable(flag, new String[]{"period"});
        this.getView().setEnable(flag, new String[]{"allocmold"});
        this.getView().setEnable(flag, new String[]{"costcenter"});
        this.getView().setEnable(flag, new String[]{"costcentertype"});
        this.getView().setEnable(flag, new String[]{"expenseitem"});
        this.getView().setEnable(flag, new String[]{"totalamount"});
        this.getView().setEnable(flag, new String[]{"currency"});
        this.getView().setEnable(flag, new String[]{"costobject"});
        this.getView().setEnable(flag, new String[]{"bookdate"});
        this.getView().setEnable(flag, new String[]{"projectnumber", "wbs"});
        long costObjectId = this.getModel().getDataEntity().getLong("costobject.id");
        // Visibility changes only when costobject is empty, so a locked bill hides the two empty
        // cost object fields but keeps a filled one visible.
        if (CadEmptyUtils.isEmpty(costObjectId)) {
            this.getView().setVisible(flag, new String[]{"costobject"});
            this.getView().setVisible(flag, new String[]{"costobjectname"});
        }
    }
    private void initByListData() {
        IDataModel model = this.getModel();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The custom params are cast to String, so the list must pass ids as strings; setValue
        // then resolves each id to its base-data record.
        String orgId = (String) fsp.getCustomParam("org");
        if (!CadEmptyUtils.isEmpty(orgId)) {
            model.setValue("org", orgId);
        }
        String costCenterId = (String) fsp.getCustomParam("costcenter");
        if (!CadEmptyUtils.isEmpty(costCenterId)) {
            model.setValue("costcenter", costCenterId);
        }
        String costAccountId = (String) fsp.getCustomParam("costaccount");
        logger.info("initByListData costAccountId ==>{}",costAccountId);
        // Cost-account-dependent defaults are set only when the list supplied an account;
        // otherwise bookdate, currency and period stay empty.
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
             model.setValue("costaccount", costAccountId);
            long currentPeriod = PeriodHelper.getProjectCostAccountCurrentPeriod(Long.valueOf(Long.parseLong(costAccountId)));
            Date[] periodStartAndEndTime = PeriodHelper.getPeriodStartAndEndTime(currentPeriod);
            // Index 1 of the period bounds is the end date, so a new bill is booked on the last
            // day of the account's current period; the value is null when no bounds are found.
            model.setValue("bookdate", periodStartAndEndTime == null ? null : periodStartAndEndTime[1]);
            setCurrency();
            setPeriod();
        }
        model.setValue("appnum", this.getView().getFormShowParameter().getAppId());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        // Only the first entry of the change set is read, so the branches below assume a
        // single-value header field change.
        Object newValue = e.getChangeSet()[0].getNewValue();

        switch (proName) {
            case "org":
                DynamicObject dataEntity = this.getModel().getDataEntity();
                DynamicObject org = dataEntity.getDynamicObject("org");
                // Setting org selects a cost account only when exactly one qualifies (see
                // setCostAccount); the period is then refreshed from whatever account the bill
                // holds.
                if (org != null) {
                    setCostAccount(org.getLong("id"));
                }
                setPeriod();
                break;
            case "costaccount":
                // Currency, period and manuorg all depend on the account, so each is recalculated
                // whenever the account changes.
                setCurrency();
                setPeriod();
                setManuOrg();
                break;
            case "costcenter":
                // A cost object belongs to a cost center, so changing the center clears the cost
                // object; changing manuorg clears both.
                setCostObjectValueIsNull();
                break;
            case "manuorg":
                setCostObjAndCosCenterIsNull();
                break;
            case "bookdate":
                // 记账日期校验
                Object bookDateObj = this.getModel().getValue("bookdate");
                if (bookDateObj != null) {
                    Date bookDate = (Date) bookDateObj;
                    DynamicObject period = (DynamicObject) this.getModel().getValue("period");
                    if (period != null) {
                        Date beginDate = period.getDate("begindate");
                        Date endDate = period.getDate("enddate");
                        // The bounds are inclusive: before and after are both false on the begin
                        // and end dates themselves, so those dates are accepted.
                        if (bookDate.before(beginDate) || bookDate.after(endDate)) {
                            // Clearing the field fires this branch again with null, which the null
                            // check above ends at once.
                            this.getModel().setValue("bookdate", null);
                            this.getModel().setDataChanged(false);
                            this.getView().showTipNotification(ResManager.loadKDString("记账日期范围需在当前期间之内。", "MfgfeeBillEdit_1", "macc-pct", new Object[0]));
                        }
                    }

                }
                break;
            case "totalamount":
                BigDecimal totalamount = this.getModel().getDataEntity().getBigDecimal("totalamount");
                BigDecimal exchrate = (BigDecimal) this.getModel().getValue("exchrate");
                if (totalamount != null && totalamount.compareTo(BigDecimal.ZERO) != 0 && exchrate != null && exchrate.compareTo(BigDecimal.ZERO) != 0) {
                    // Worked example: a totalamount of 100.00 at rate 6.5432 gives 654.320000,
                    // which is rounded back to the amount's scale of 2 as 654.32; a zero amount or
                    // zero rate leaves projectamt unchanged.
                    this.getModel().setValue("projectamt", totalamount.multiply(exchrate).setScale(totalamount.scale(), RoundingMode.HALF_UP));
                }
                break;
            case "costobject":
                // Removing the cost object frees projectnumber and wbs for manual entry and clears
                // every project currency field taken from it.
                if (newValue == null) {
                    this.getView().setEnable(true, new String[]{"projectnumber", "wbs"});
                    this.getModel().setValue("projectnumber", null);
                    this.getModel().setValue("wbs", null);
                    this.getModel().setValue("projectcny", null);
                    this.getModel().setValue("exratetable", null);
                    this.getModel().setValue("exchrate", null);
                    this.getModel().setValue("projectamt", null);
                } else {
                    getView().setEnable(false, new String[]{"projectnumber", "wbs"});
                    DynamicObject projectnumber = this.getModel().getDataEntity().getDynamicObject("costobject.projectnumber");
                    // projectnumber and wbs are copied inside beginInit/endInit so their own
                    // branches below do not run and do not look the cost object up again;
                    // updateView then shows the silently set values.
                    this.getModel().beginInit();
                    this.getModel().setValue("projectnumber", projectnumber);
                    this.getModel().setValue("wbs", this.getModel().getDataEntity().getDynamicObject("costobject.wbs"));
                    this.getModel().endInit();
                    this.getModel().setDataChanged(false);
                    getView().updateView();
                    // setProjectData recomputes the rate and projectamt for the project just
                    // copied from the cost object.
                    setProjectData();
                }
                break;
            case "projectnumber":
                setProjectData();
                // WBS belongs to a project, so it is cleared silently when the project changes,
                // without firing the wbs branch.
                getModel().beginInit();
                getModel().setValue("wbs", (DynamicObject)null);
                getModel().endInit();
                getView().updateView();
                if (newValue != null) {
                    Long projectId = ((DynamicObject)newValue).getLong("id");
                    // Looks up the project-level cost object (one with no WBS); writing costobject
                    // then runs the costobject branch, which locks project and wbs.
                    setCostObjectByProject(projectId);
                } else {
                    // Clearing costobject runs its null branch, which in turn clears the project
                    // currency fields.
                    this.getModel().setValue("costobject", null);
                }
                break;
            case "wbs":
                if (newValue != null) {
                    // The project is written inside beginInit so the projectnumber branch does not
                    // clear the WBS just chosen or search for a project-level cost object.
                    this.getModel().beginInit();
                    Long wbsId = ((DynamicObject)newValue).getLong("id");
                    QFilter qFilter = new QFilter("id", "=", wbsId);
                    DynamicObject wbs = QueryServiceHelper.queryOne("bd_wbs", "id,project", qFilter.toArray());
                    if (wbs != null) {
                        this.getModel().setValue("projectnumber", wbs.getLong("project"));
                    }

                    setProjectData();
                    this.getModel().endInit();
                    this.getView().updateView();
                    // Runs after endInit, so setting the WBS cost object fires the costobject
                    // branch normally.
                    setCostObjectByWbs(wbsId);
                } else {
                    this.getModel().setValue("costobject", null);
                }
        }

    }

    /**
     * Reads project currency and exchange rate table from bd_project and fills projectcny,
     * exratetable, exchrate and projectamt; if the project row is not found, nothing is changed.
     */
    private void setProjectData() {
        Object projectnumber = this.getModel().getValue("projectnumber");
        if (projectnumber == null) {
            this.getModel().setValue("projectcny", null);
            this.getModel().setValue("exratetable", null);
            this.getModel().setValue("exchrate", null);
            this.getModel().setValue("projectamt", null);
        } else {
            Long projectId = ((DynamicObject)projectnumber).getLong("id");
            DynamicObject projectObj = QueryServiceHelper.queryOne("bd_project", "currency,exratetable", new QFilter[]{new QFilter("id", "=", projectId)});
            if (projectObj != null) {
                Date exchdate = this.getModel().getDataEntity().getDate("exchdate");
                long srcCurrencyID = this.getModel().getDataEntity().getLong("currency.id");
                long tarCurrencyID = projectObj.getLong("currency");
                long exratetable = projectObj.getLong("exratetable");
                // Both the project currency and the rate table must be set; if either is 0, all
                // four project fields are cleared instead.
                if (!CadEmptyUtils.isEmpty(tarCurrencyID) && !CadEmptyUtils.isEmpty(exratetable)) {
                    // With matching currencies the rate is exactly 1 and the table is not
                    // consulted; otherwise the table's rate for the bill currency to the project
                    // currency on exchdate is used.
                    if (srcCurrencyID == tarCurrencyID) {
                        this.getModel().setValue("exchrate", BigDecimal.ONE);
                    } else {
                        BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(exratetable, srcCurrencyID, tarCurrencyID, exchdate);
                        this.getModel().setValue("exchrate", exchangeRate);
                    }

                    this.getModel().setValue("projectcny", tarCurrencyID);
                    this.getModel().setValue("exratetable", exratetable);
                    BigDecimal totalamount = this.getModel().getDataEntity().getBigDecimal("totalamount");
                    BigDecimal exchrate = (BigDecimal)this.getModel().getValue("exchrate");
                    // Uses the same formula and rounding as the totalamount branch, so projectamt
                    // agrees whichever field changed last.
                    if (totalamount != null && totalamount.compareTo(BigDecimal.ZERO) != 0 && exchrate != null && exchrate.compareTo(BigDecimal.ZERO) != 0) {
                        this.getModel().setValue("projectamt", totalamount.multiply(exchrate).setScale(totalamount.scale(), RoundingMode.HALF_UP));
                    }
                } else {
                    this.getModel().setValue("projectcny", null);
                    this.getModel().setValue("exratetable", null);
                    this.getModel().setValue("exchrate", null);
                    this.getModel().setValue("projectamt", null);
                }
            }
        }
    }


    private void setCostObjAndCosCenterIsNull() {
        // Each setValue fires propertyChanged, so clearing costobject here also clears project
        // data through the costobject branch.
        getModel().setValue("costcenter", null);
        getModel().setValue("costobject", null);
    }

    public void setCostObjectValueIsNull() {
        getModel().setValue("costobject", null);
    }

    private void setCostObjectByWbs(Long wbsId) {
        // Both the WBS and the cost account must be set; otherwise costobject is left as it is.
        if (CadEmptyUtils.isEmpty(wbsId)) {
            return;
        }
        Long costAccountId = getModel().getDataEntity().getLong("costaccount.id");
        if (CadEmptyUtils.isEmpty(costAccountId)) {
            return;
        }
        QFilter qFilter = new QFilter("costaccount","=", costAccountId)
                .and("wbs", "=", wbsId)
                .and("billstatus", "=", "C")
                .and("biztype","=",CostObjectEnum.BIZTYPE_WBS.getValue());
        // Whatever this lookup returns, including no match, is written into costobject, which then
        // drives the costobject branch of propertyChanged.
        DynamicObject costObject = BusinessDataServiceHelper.loadSingleFromCache("pct_costobject", "id", qFilter.toArray());
        getModel().setValue("costobject", costObject);
    }


    private void setCostObjectByProject(Long projectId) {
        if(CadEmptyUtils.isEmpty(projectId)){
            return;
        }
        Long costAccountId = getModel().getDataEntity().getLong("costaccount.id");
        if (CadEmptyUtils.isEmpty(costAccountId)) {
            return;
        }
        // Matches project-level cost objects, whose wbs is either null or stored as 0.
        QFilter wbsFilter = new QFilter("wbs","is null",null).or("wbs","=",0L);

        // Unlike the WBS lookup, no business type is required here, only the project, the cost
        // account and bill status "C".
        QFilter qFilter = new QFilter("projectnumber","=",projectId)
                .and(wbsFilter)
                .and("costaccount","=",costAccountId)
                .and("billstatus","=","C");
        DynamicObject costObject = BusinessDataServiceHelper.loadSingleFromCache("pct_costobject", "id", qFilter.toArray());
        getModel().setValue("costobject", costObject);

    }

    public void setManuOrg() {
        long costId = this.getModel().getDataEntity().getLong("costaccount.id");
        // manuorg is required, enabled and shown only for accounts with multiple factories
        // enabled; otherwise it is hidden and optional.
        boolean enableMulFactory = CostAccountHelper.isEnableMulFactory(costId);
        BasedataEdit basedataEdit = this.getControl("manuorg");
        basedataEdit.setMustInput(enableMulFactory);
        this.getView().setEnable(enableMulFactory, new String[]{"manuorg"});
        this.getView().setVisible(enableMulFactory, new String[]{"manuorg"});

    }

    private void setPeriod() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        // The period is left unchanged until both org and cost account are set.
        if (org == null || costaccount == null) {
            return;
        }
        Long costaccountId = costaccount.getLong("id");
        // Writes the id of the account's current project cost period, which the bookdate check in
        // propertyChanged reads back through begindate and enddate.
        long currentPeriod = PeriodHelper.getProjectCostAccountCurrentPeriod(costaccountId);
        this.getModel().setValue("period", currentPeriod);

    }

    private void setCostAccount(long orgid) {
        DynamicObjectCollection costaccounts = this.getCostaccount(orgid);
        // The size test amounts to exactly one row; with several candidates the user must choose,
        // and with none the field is untouched.
        if (costaccounts != null && costaccounts.size() != 0 && costaccounts.size() <= 1) {
            DynamicObject costaccount = costaccounts.get(0);
            this.getModel().setValue("costaccount", costaccount.getLong("id"));
        }
    }

    private DynamicObjectCollection getCostaccount(Long orgid) {
        // Both filters are ANDed, so only accounts of this calculation org with standard cost
        // enabled are returned; the sort on enablestandardcost is then constant, and number
        // decides the order.
        QFilter accountOrgQF = new QFilter("calorg", "=", orgid);
        QFilter enableStdtQF = new QFilter("enablestandardcost", "=", Boolean.TRUE);
        String orderby = "enablestandardcost DESC, number ASC";
        return QueryServiceHelper.query("cal_bd_costaccount", "id, name", new QFilter[]{accountOrgQF, enableStdtQF}, orderby);
    }


    private void setCurrency() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        if (costAccount == null) {
            return;
        }

        // The currency comes from the account's calculation policy; the alias lets the row be read
        // as "currency". When no row is found, currency is cleared.
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency AS currency", new QFilter[]{new QFilter("id", "=", costAccount.get("id"))});
        if (result == null) {
            this.getModel().setValue("currency", null);
            return;
        }

        Long currency = result.getLong("currency");
        this.getModel().setValue("currency", currency);
    }

    /**
     * 监听操作事件
     *
     * @param e
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        switch (operateKey) {
            case "searchup":
                searchUpOriginalBill();
                break;
            case "new":
                // The param is set before setBillEnable so that a new or copied bill is unlocked
                // instead of inheriting the lock of the bill it came from.
                fsp.setCustomParam("operate", "new");
                setBillEnable();
                break;
            case "copy":
                fsp.setCustomParam("operate", "copy");
                setBillEnable();
                break;
            case "save":
                // checkBookDate can cancel the save through the event it receives.
                this.checkBookDate(e);
                break;
        }

    }

    /**
     * 保存时校验记账日期与当期是否一致
     *
     * @param e
     */
    private void checkBookDate(BeforeDoOperationEventArgs e) {
        // The check is skipped when no account is set, when the period has no bounds, or when the
        // book date is empty.
        long costAccount = this.getModel().getDataEntity().getLong("costaccount.id");
        if (!CadEmptyUtils.isEmpty(costAccount)) {
            long currentPeriod = PeriodHelper.getProjectCostAccountCurrentPeriod(Long.valueOf(costAccount));
            Date[] periodStartAndEndTime = PeriodHelper.getPeriodStartAndEndTime(currentPeriod);
            Date bookDate = this.getModel().getDataEntity().getDate("bookdate");
            if (periodStartAndEndTime != null && bookDate != null) {
                // Only year and month are compared, so a book date anywhere in the calendar month
                // of the period's end date passes, and any other month cancels the save.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
                String currentDataString = sdf.format(periodStartAndEndTime[1]);
                String bookDataString = sdf.format(bookDate);
                if (!currentDataString.equals(bookDataString)) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("记账日期范围需在当前期间之内。", "MfgfeeBillEdit_1", "macc-pct", new Object[0]));
                }
            }
        }
    }


    /**
     * 查看来源单据
     */
    private void searchUpOriginalBill() {
        // The form's srcbillid is only a presence check; the ids actually opened are read from the
        // stored pct_mfgfee row, so an unsaved bill finds no row and gets the second tip.
        String srcBill = this.getModel().getDataEntity().getString("srcbillid");
        // 判断是否为空
        if (CadEmptyUtils.isEmpty(srcBill)) {
            this.getView().showTipNotification(ResManager.loadKDString("该项目费用归集没有来源单据。", "MfgfeeBillEdit_2", "macc-pct", new Object[0]));
            return;
        }
        QFilter idFilter = new QFilter("id", "=", this.getModel().getDataEntity().getLong("id"));

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("pct_mfgfee", "srcbilltype,srcbillid", new QFilter[]{idFilter});
        Set<String> voucherIds = new HashSet<>();
        Set<String> apFiIds = new HashSet<>();
        Set<String> apBusIds = new HashSet<>();
        Map<String, Set<String>> billTypeIdsMap = new HashMap<>(16);

        for (DynamicObject dynamicObject : dynamicObjects) {
            String billId = dynamicObject.getString("srcbillid");
            String billType = dynamicObject.getString("srcbilltype");
            if (billId == null || "".equals(billId)) {
                continue;
            }
            // A blank bill type is treated as a voucher, the same as "VOUCHER".
            if (billType == null || "".equals(billType) || billType.equals("VOUCHER")) {
                voucherIds.add(billId);
                continue;
            }
            if (billType.equals("AP_FI")) {
                apFiIds.add(billId);
                continue;
            }
            if (billType.equals("AP_BUS")) {
                apBusIds.add(billId);
                continue;
            }
            // Any other bill type string is used directly as the form id of the list to open, with
            // its ids collected per type.
            billTypeIdsMap.computeIfAbsent(billType, s -> new HashSet<>(16)).add(billId);
        }

        if (voucherIds.isEmpty() && apFiIds.isEmpty() && apBusIds.isEmpty() && CadEmptyUtils.isEmpty(billTypeIdsMap)) {
            this.getView().showTipNotification(ResManager.loadKDString("所选择的记录没有来源单据号。", "MfgfeeBillEdit_3", "macc-pct", new Object[0]));
            return;
        }
        
        if (!voucherIds.isEmpty()) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("gl_voucher");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            
            for (String srcBillId : voucherIds) {
                // One source id field may hold several ids joined by '@': for example, "101@102"
                // links both 101 and 102, and a piece that is not numeric is logged and skipped.
                String[] pkidArr = srcBillId.split("@");
                for (String pkid : pkidArr) {
                    try {
                        showParameter.addLinkQueryPkId(Long.parseLong(pkid));
                    } catch (NumberFormatException ex) {
                        logger.warn("无效的源单ID格式: {}", pkid);
                    }
                }
            }
            
            // The voucher list is opened with empty org and booktype params, set only for this
            // list.
            showParameter.getCustomParams().put("org", "");
            showParameter.getCustomParams().put("booktype", "");
            // Each source type opens its own list tab, so a bill with voucher and AP sources opens
            // several tabs.
            this.getView().showForm(showParameter);
        }
        
        if (!apFiIds.isEmpty()) {
            ListShowParameter apFiShowParameter = new ListShowParameter();
            apFiShowParameter.setBillFormId("ap_finapbill");
            apFiShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            apFiShowParameter.setShowFilter(false);
            apFiShowParameter.setShowQuickFilter(false);
            
            for (String srcBillId : apFiIds) {
                String[] pkidArr = srcBillId.split("@");
                for (String pkid : pkidArr) {
                    try {
                        apFiShowParameter.addLinkQueryPkId(Long.parseLong(pkid));
                    } catch (NumberFormatException ex) {
                        logger.warn("无效的源单ID格式: {}", pkid);
                    }
                }
            }
            this.getView().showForm(apFiShowParameter);
        }
        
        if (!apBusIds.isEmpty()) {
            ListShowParameter apBusShowParameter = new ListShowParameter();
            apBusShowParameter.setBillFormId("ap_busbill");
            apBusShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            apBusShowParameter.setShowFilter(false);
            apBusShowParameter.setShowQuickFilter(false);
            
            for (String srcBillId : apBusIds) {
                String[] pkidArr = srcBillId.split("@");
                for (String pkid : pkidArr) {
                    try {
                        apBusShowParameter.addLinkQueryPkId(Long.parseLong(pkid));
                    } catch (NumberFormatException ex) {
                        logger.warn("无效的源单ID格式: {}", pkid);
                    }
                }
            }
            this.getView().showForm(apBusShowParameter);
        }

        if (!CadEmptyUtils.isEmpty(billTypeIdsMap)) {
            for (Map.Entry<String, Set<String>> billTypeEntry : billTypeIdsMap.entrySet()) {
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId(billTypeEntry.getKey());
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setShowFilter(false);
                showParameter.setShowQuickFilter(false);
                
                for (String srcBillId : billTypeEntry.getValue()) {
                    String[] pkIdArr = srcBillId.split("@");
                    for (String pkId : pkIdArr) {
                        try {
                            showParameter.addLinkQueryPkId(Long.parseLong(pkId));
                        } catch (NumberFormatException ex) {
                            logger.warn("无效的源单ID格式: {}", pkId);
                        }
                    }
                }
                this.getView().showForm(showParameter);
            }
        }
    }
    /**
     * 弹窗确认事件
     *
     * @param e
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "delete":
                // On Yes, the bill is first unaudited and then the delete is invoked again with
                // afterconfirm set to true; No or another callback id does nothing.
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    unaudit();
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("afterconfirm", "true");
                    this.getView().invokeOperation("delete", operateOption);
                }
                break;
        }

    }

    /**
     * 反审核
     */
    private void unaudit() {

        // Runs the unaudit operation on pct_mfgfee for this bill's id; on success the local
        // billstatus is set to "A" and the view refreshed, on failure the operation result is
        // shown.
        Long billId = (Long) getModel().getValue("id");
        OperationResult operationResult = OperationServiceHelper.executeOperate("unaudit", "pct_mfgfee",
                new Object[]{billId}, OperateOption.create());
        if (operationResult.isSuccess()) {
            getModel().setValue("billstatus", "A");
            getView().updateView();
            this.getView().showSuccessNotification(ResManager.loadKDString("反审核成功。", "MfgfeeBillEdit_4", "macc-pct", new Object[0]));
        } else {
            this.getView().showOperationResult(operationResult);
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        // Imported rows get sourcetype EXCEL and the current app number, just as
        // afterCreateNewData marks hand-entered bills NEW.
        sourceData.put("sourcetype", "EXCEL");
        sourceData.put("appnum", AppIdHelper.getCurAppNum(getView()));
        // As for new bills, an imported row without an exchange date takes its book date.
        if (sourceData.get("exchdate") == null) {
            sourceData.put("exchdate", sourceData.get("bookdate"));
        }
    }
}
