/*
 * Backs the list view of actual fee-collection bills (pct_mfgfee): it limits rows to the chosen
 * cost account's period type, guards deletion, opens the source documents of selected bills and
 * runs a system import of fee bills in a background progress task. State moves between handlers
 * through the page cache. filterContainerInit and filterContainerSearchClick write
 * "multiselectcostcenters"; checkAddWay turns it into "costCenterIdList" before openImportWin; the
 * import task writes "responseInfo", which closedCallBack and confirmCallBack read back. A guarded
 * delete runs twice: beforeDoOperation cancels and asks for confirmation, then confirmCallBack
 * re-invokes delete with a flag that skips the checks.
 */
package kd.macc.pct.formplugin.feealloc;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.dto.MfgFeeImportReport;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadUtils;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.pct.formplugin.base.BaseOrgAndCostAccountListPlugin;

import org.apache.commons.lang.StringUtils;

/**
 * List plugin that relies on the org, cost account, cost center and manufacturing org caches kept
 * by its base class.
 */
public class MfgfeeBillList
  extends BaseOrgAndCostAccountListPlugin {
  private static final Log logger = LogFactory.getLog(MfgfeeBillList.class);
  /**
   * Action id of the close callback on the import progress task; closedCallBack matches it under
   * the literal "importResult".
   */
  private static final String closeBack_importResult = "importResult";
  private static final String CONFIRMBACK_DELETE = "confirm_delete";
  private static final String KEY_REFRESH = "refresh";
  private static final String KEY_DELETE = "delete";
  private volatile boolean orgClick = false;


  /**
   * Entity name of the list model. It is passed to the cost-center filter and to the data-rule
   * lookup, so both act on this bill type.
   */
  protected String getBillEntityId() {
    return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
  }


  /**
   * Seeds an empty JSON array so that checkAddWay always finds a list to deserialize, even before
   * the first search.
   */
  public void filterContainerInit(FilterContainerInitArgs args) {
    super.filterContainerInit(args);
    this.getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(new ArrayList()));


  }

  /**
   * Reads the first cached org, or "0" if the cache is empty, and stores the cost-center ids
   * selected in the "costcenter.id" filter for that org. sysimport later treats more than one
   * stored id as a multi-selection.
   */
  public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    super.filterContainerSearchClick(args);
    List<Object> orgCache = getOrgCache();
    String org = (orgCache != null && !CadEmptyUtils.isEmpty(orgCache)) ? String.valueOf(orgCache.get(0)) : "0";
    if (!CadEmptyUtils.isEmpty(org)) {
      List<Long> multiCostCenters = CadUtils.getMultiCostCentersByFilterName(args, "costcenter.id", Long.parseLong(org));
      this.getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(multiCostCenters));
    }
  }

  /**
   * Returns early if the base class or another listener already cancelled. Otherwise it branches
   * on the operate key: "new" and "sysimport" are checked by checkAddWay, "searchup" opens source
   * documents, and delete runs deleteTips.
   */
  public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    super.beforeDoOperation(e);
    if (e.cancel) {
      return;
    }
    FormOperate operate = (FormOperate) e.getSource();
    String operateKey = operate.getOperateKey();
    BillList billList = getControl("billlistap");
    ListSelectedRowCollection selectedRows = billList.getSelectedRows();

    switch (operateKey) {
      case "new" -> checkAddWay(e, "new");
      case "sysimport" -> checkAddWay(e, "sysimport");
      case "searchup" -> searchUpOriginalBillNew(selectedRows);
      case KEY_DELETE -> {
        RefObject<String> afterConfirm = new RefObject<>();
        // The variable is present only on the second pass that confirmCallBack starts after the
        // user answered Yes, so on that pass the checks and the prompt are skipped.
        if (!operate.getOption().tryGetVariableValue("confirm_delete", afterConfirm)) {
          deleteTips(e);
        }
      }
    }
  }

  /**
   * Checks run in order: selected ids that allocation rows point to are gathered with their bill
   * numbers; next, any bill outside the cost account's current period cancels the delete with an
   * error; only then are bills with allocations confirmed. Example: bills 101 and 102 are both
   * current, and only 101 has allocation rows. The delete is cancelled and the prompt lists 101's
   * bill number.
   */
  private void deleteTips(BeforeDoOperationEventArgs e) {
    List<String> pkValues = new ArrayList<>();
    Set<Long> checkDeleteIds = new HashSet(256);
    List<String> billNumbers = new ArrayList<>();
    ListSelectedRowCollection selectedRows = e.getListSelectedData();
    for (ListSelectedRow listSelectedRow : selectedRows.getBillListSelectedRowCollection()) {
      String pkValue = listSelectedRow.getPrimaryKeyValue().toString();
      pkValues.add(pkValue);
      // An empty key is skipped so Long.parseLong never receives it; the key still goes into
      // pkValues.
      if (!CadEmptyUtils.isEmpty(pkValue)) {
        checkDeleteIds.add(Long.parseLong(pkValue));
      }
    }
    // Bill numbers come from the referenced subset only, so the prompt names just the bills whose
    // allocation would have to be redone.
    Set<Long> billExistIds = checkBillExist(checkDeleteIds);
    if (!CadEmptyUtils.isEmpty(billExistIds)) {
      QFilter idQFilter = new QFilter("id", "in", billExistIds);
      DataSet mfgBillDs = QueryServiceHelper.queryDataSet("getMfgBill",
          "pct_mfgfee", "billno", idQFilter.toArray(), null);
      try {
        (mfgBillDs).forEach(s -> billNumbers.add(s.getString("billno")));
      } finally {
        if (mfgBillDs != null) {
          mfgBillDs.close();
        }
      }
    }

    // The period check runs only when a cost account is cached, and it runs before the
    // confirmation, so an out-of-period bill is refused without a prompt.
    String costAccountId = this.getPageCache().get(COSTACCOUNT_FIELD);
    if (!CadEmptyUtils.isEmpty(costAccountId)) {
      Long currentPeriod = PeriodHelper.getProjectCostAccountCurrentPeriod(Long.valueOf(Long.parseLong(costAccountId)));
      QFilter idQFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
      DataSet queryMfg = QueryServiceHelper.queryDataSet("queryMfg", "pct_mfgfee", "id,period",
          idQFilter.toArray(), null);
      try {
        for (Row row : queryMfg) {
          if (!row.getLong("period").equals(currentPeriod)) {
            e.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("不能删除非当前期的实际费用归集单。", "MfgfeeBillList_2", "macc-pct", new Object[0]));
            // Returning inside the try still runs the finally, so the dataset is closed on this
            // path too.
            return;
          }

        }
      } finally {
        if (queryMfg != null) {
          queryMfg.close();
        }
      }
    }

    if (billNumbers.size() > 0) {
      // The original delete is cancelled. The real delete is started again from confirmCallBack
      // with the confirm flag set.
      e.setCancel(true);
      ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("delete", this);
      String confirmTip = String.format(ResManager.loadKDString("归集单%s已经生成了分配单，删除需要重新进行费用分配，确认删除？", "MfgfeeBillList_3", "macc-pct", new Object[0]), StringUtils.join(billNumbers, ","));
      this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);


      // The callback uses these ids only to check that something was selected; the re-invoked
      // delete acts on the list's current selection.
      this.getPageCache().put("deleteId", SerializationUtils.toJsonString(pkValues));
    }
  }

  /**
   * Returns those ids that appear as expbillid in pct_costcenterinalloc. The set removes
   * duplicates when one bill has several allocation rows.
   */
  private Set<Long> checkBillExist(Set<Long> checkDeleteIds) {
    Set<Long> existBillIds = new HashSet(256);
    QFilter cooFilter = new QFilter("expbillid", "in", checkDeleteIds);
    DataSet mfgInner = QueryServiceHelper.queryDataSet("getMfgInner",
        "pct_costcenterinalloc", "expbillid as mfgbillid", cooFilter.toArray(), null);
    try {
      (mfgInner).forEach(s -> existBillIds.add(s.getLong("mfgbillid")));
    } finally {
      if (mfgInner != null) {
        mfgInner.close();
      }
    }
    return existBillIds;
  }

  /**
   * 上查来源单据
   *
   * @param selectedRows 选中的行
   */
  private void searchUpOriginalBillNew(ListSelectedRowCollection selectedRows) {
    if (CollectionUtils.isEmpty(selectedRows)) {
      return;
    }
    // Reads the source type and source id of each selected bill in one query.
    Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();

    QFilter idFilter = new QFilter("id", "in", primaryKeyValues);
    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("pct_mfgfee",
        "srcbilltype,srcbillid",
        new QFilter[]{idFilter});

    // 记录现在有的类型
    Set<String> voucherIds = new HashSet<>();
    Set<String> apFiIds = new HashSet<>();
    Set<String> apBusIds = new HashSet<>();
    Map<String, Set<String>> billTypeIdsMap = new HashMap(16);
    // Rows with a blank source id are ignored. A blank type with an id counts as a voucher.
    // VOUCHER, AP_FI and AP_BUS each get their own set, and any other type is grouped under its
    // own string, which later serves as the form id.
    for (DynamicObject dynamicObject : dynamicObjects) {
      String billId = dynamicObject.getString("srcbillid");
      String billType = dynamicObject.getString("srcbilltype");
      if (billId != null && !"".equals(billId)) {
        if (billType != null && !"".equals(billType)) {
          if (billType.equals("VOUCHER")) {
            voucherIds.add(billId);
          } else if (billType.equals("AP_FI")) {
            apFiIds.add(billId);
          } else if (billType.equals("AP_BUS")) {
            apBusIds.add(billId);
          } else {
            billTypeIdsMap.computeIfAbsent(billType, (s) -> new HashSet(16)).add(billId);
          }
        } else {
          voucherIds.add(billId);
        }
      }
    }
    // Only when every group is empty does the user get the "no source bill number" tip, and
    // nothing is opened.
    if (voucherIds.isEmpty() && apFiIds.isEmpty() && apBusIds.isEmpty() && CadEmptyUtils.isEmpty(billTypeIdsMap)) {
      this.getView().showTipNotification(ResManager.loadKDString("选择的数据没有来源单据号。", "MfgfeeBillList_4", "macc-pct", new Object[0]));
      return;
    }
    // 跳转凭证
    if (!voucherIds.isEmpty()) {
      // All voucher ids go into a single list tab with both filter panels hidden, opened by link
      // query on the ids.
      ListShowParameter showParameter = new ListShowParameter();
      showParameter.setBillFormId("gl_voucher");
      showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
      showParameter.setShowFilter(false);
      showParameter.setShowQuickFilter(false);
      for (String srcBillId : voucherIds) {
        // A source id may hold several ids joined by "@": "1001@1002" adds two keys. A part that
        // is not a number is logged and skipped, and the rest still open.
        String[] pkidArr = srcBillId.split("@");
        for (String pkid : pkidArr) {
          try {
            showParameter.addLinkQueryPkId(Long.parseLong(pkid));
          } catch (NumberFormatException ex) {
            logger.warn("无效的源单ID格式: {}", pkid);
          }
        }
      }
      showParameter.getCustomParams().put("org", "");
      showParameter.getCustomParams().put("booktype", "");
      this.getView().showForm(showParameter);
    }
    // 跳转应付-财务应付单
    if (!apFiIds.isEmpty()) {
      // Financial payable bills follow the same pattern and open in one tab for all their ids.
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
    // 跳转应付-ap_busbill 列表
    if (!apBusIds.isEmpty()) {
      // Business payable bills likewise open in one tab.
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
    // 跳转其他单据
    if (!CadEmptyUtils.isEmpty(billTypeIdsMap)) {
      // One list tab opens per remaining source type, with the type string used as the form id and
      // the same "@" splitting of ids.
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
   * Acts only on a Yes result. "delete" re-invokes the delete with the confirm flag. "showReport"
   * opens the collection report whose id is in the import result that the background task cached.
   */
  public void confirmCallBack(MessageBoxClosedEvent e) {
    super.confirmCallBack(e);
    String callBackId = e.getCallBackId();
    if (MessageBoxResult.Yes.equals(e.getResult())) {
      switch (callBackId) {
        case KEY_DELETE:
          if (MessageBoxResult.Yes.equals(e.getResult())) {
            String deleteId = this.getPageCache().get("deleteId");
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(deleteId)) {
              List<String> idList = (List) SerializationUtils.fromJsonString(deleteId, List.class);
              if (!CollectionUtils.isEmpty(idList)) {
                OperateOption operationOption = OperateOption.create();
                // This is the variable that beforeDoOperation looks for, so the second pass skips
                // deleteTips.
                operationOption.setVariableValue("confirm_delete", "true");
                this.getView().invokeOperation(KEY_DELETE, operationOption);
              }

            }
          }
          return;
        case "showReport":
          String responseInfoStr = this.getPageCache().get("responseInfo");
          if (CadEmptyUtils.isEmpty(responseInfoStr)) {
            return;
          }
          // The same cached result that closedCallBack reads; an empty cache leaves without
          // opening anything.
          ExecuteResult executeResult = (ExecuteResult) SerializationUtils.fromJsonString(responseInfoStr, ExecuteResult.class);
          showColReport(executeResult.getReportId());
          return;
      }
    }
  }

  /**
   * Pins the billno column, matched by the column's toString. The column set also depends on the
   * app: productGroupVisible hides the product group column for "sca", and the standard-cost app
   * hides project, track and lot columns.
   */
  public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    super.beforeCreateListColumns(args);
    List<IListColumn> listColumns = args.getListColumns();
    for (IListColumn column : listColumns) {
      if (column.toString().equals("billno")) {
        column.setFixed(true);
        break;
      }
    }
    productGroupVisible(args);
    // 标准成本应用下隐藏项目号、跟踪号和批号列
    if (AppIdHelper.isSCA(getView())) {
      ListViewUtils.hiddenListColumn(args, Sets.newHashSet("projectnumber.number",
          "tracknumber.number",
          "lot"));
    }

  }


  /**
   * Builds the list query from cached org and cost account. For a cost account that is set and not
   * common, the org and cost-account filters are rebuilt by GroupCostHelper. The main org filter
   * is cleared, and rows are limited to the period type of the account's current period. With no
   * cost account, "id in -1" matches no row, so the list stays empty until an account is chosen.
   */
  public void setFilter(SetFilterEvent e) {
    List<Object> orgCache = getOrgCache();
    String org = (orgCache != null && !CadEmptyUtils.isEmpty(orgCache)) ? String.valueOf(orgCache.get(0)) : "0";
    if (org != null) {
      // An empty cache gives 0, which skips the filter reset.
      Long costAccountIdLong = CadEmptyUtils.isEmpty(this.getPageCache().get(COSTACCOUNT_FIELD)) ? 0L : Long.valueOf(Long.parseLong(this.getPageCache().get(COSTACCOUNT_FIELD)));
      if (costAccountIdLong.longValue() != 0L && !GroupCostHelper.isCommonCostAccount(costAccountIdLong)) {
        GroupCostHelper.resetOrgCostAccountFilter(e.getQFilters(), ORG_FIELD, CadEmptyUtils.isEmpty(org) ? 0L : Long.parseLong(org), COSTACCOUNT_FIELD, costAccountIdLong);
      }

      String costAccountId = this.getPageCache().get(COSTACCOUNT_FIELD);
      e.setMainOrgQFilter(null);
      if (kd.bos.dataentity.utils.StringUtils.isNotBlank(costAccountId)) {
        long currentPeriod = PeriodHelper.getProjectCostAccountCurrentPeriod(Long.valueOf(Long.parseLong(costAccountId)));
        long type = PeriodHelper.getPeriodTypeByProjectPeriodId(currentPeriod);
        QFilter periodFilter = new QFilter("period.periodtype", "=", Long.valueOf(type));
        e.getQFilters().add(periodFilter);
      } else {
        // No bill has id -1, so this filter returns nothing.
        e.getQFilters().add(new QFilter("id", "in", -1));
      }

      QFilter manuOrgQFilter = getManuOrgQFilter();
      if (manuOrgQFilter != null) {
        e.getQFilters().add(manuOrgQFilter);
      }
      // Newest book date first, then by bill number descending.
      e.setOrderBy("bookdate desc,billno desc");
    }
  }

  /**
   * Cancels the operation when org or cost account is missing. For "new" nothing more is done. For
   * "sysimport" it picks the cost-center scope and caches it as "costCenterIdList" for
   * importMfgFeeBillSingleBySys, then calls openImportWin.
   */
  private void checkAddWay(BeforeDoOperationEventArgs e, String opr) {
    boolean hasNullValue = checkOrgAndCostAccount();
    if (hasNullValue) {
      e.setCancel(true);
      return;
    }
    List<Object> orgCache = getOrgCache();
    String orgId = (orgCache != null && !CadEmptyUtils.isEmpty(orgCache)) ? String.valueOf(orgCache.get(0)) : "0";
    String costCenterId = this.getPageCache().get(COSTCENTER_FIELD);
    getView().getFormShowParameter().getAppId();
    if ("new".equals(opr)) {
      return;
    } else if ("sysimport".equals(opr)) {
      List<Object> costCenterIdList = new ArrayList<>();
      List<Long> costCenters = SerializationUtils.fromJsonString(this.getPageCache().get("multiselectcostcenters"), List.class);
      // More than one cost center picked in the filter wins over the single cached cost center.
      if (!CadEmptyUtils.isEmpty(costCenters) && costCenters.size() > 1) {
        String costCenterString = SerializationUtils.toJsonString(costCenters);
        this.getPageCache().put("costCenterIdList", costCenterString);
        openImportWin();
        return;
      } else if (CadEmptyUtils.isEmpty(costCenterId)) {
        List<QFilter> filters = new ArrayList<>();
        Long orgIdLong = kd.bos.dataentity.utils.StringUtils.isEmpty(orgId) ? 0L : Long.parseLong(orgId);
        filters.add(CostCenterHelper.getCostCenterFilter(orgIdLong.longValue(), null, this.getView().getFormShowParameter().getAppId(), getBillEntityId()));
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", Boolean.valueOf(true)));
        costCenterIdList = QueryServiceHelper.queryPrimaryKeys("bos_costcenter", filters.toArray(new QFilter[0]), null, -1);
        costCenterIdList.add(Long.valueOf(0L));
        this.getPageCache().put("costCenterIdList", SerializationUtils.toJsonString(costCenterIdList));
        openImportWin();
        return;
      } else {
        // A single chosen cost center becomes a one-item list.
        costCenterIdList.add(Long.valueOf(costCenterId));
        this.getPageCache().put("costCenterIdList", SerializationUtils.toJsonString(costCenterIdList));
        openImportWin();
        return;
      }
    }
  }

  /**
   * Returns true when something is missing, after showing the tip. On success it copies org and
   * cost account into the form's custom parameters and returns false.
   */
  private boolean checkOrgAndCostAccount() {
    List<Object> orgCache = getOrgCache();
    String orgId = (orgCache != null && !CadEmptyUtils.isEmpty(orgCache)) ? String.valueOf(orgCache.get(0)) : "0";
    if (CadEmptyUtils.isEmpty(orgId)) {
      this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "MfgfeeBillList_0", "macc-pct", new Object[0]));
      return true;
    }
    String costaccountId = this.getPageCache().get(COSTACCOUNT_FIELD);
    if (CadEmptyUtils.isEmpty(costaccountId)) {
      this.getView().showTipNotification(ResManager.loadKDString("成本账簿不能为空。", "MfgfeeBillList_1", "macc-pct", new Object[0]));
      return true;
    }

    FormShowParameter e = this.getView().getFormShowParameter();
    e.setCustomParam("accountorgId", orgId);
    e.setCustomParam("costaccountId", costaccountId);

    logger.info("checkOrgAndCostAccount accountorgId==>{},costaccountId ==>{}", orgId, costaccountId);
    return false;
  }


  /**
   * Chooses the import path from how many cost accounts the org has for this app. None gives an
   * error. Exactly one imports directly from the start-cost setup without a dialog. Several open
   * the sca_matallocimport dialog modally; its selection comes back through closedCallBack under
   * "form".
   */
  private void openImportWin() {
    List<Object> orgCache = getOrgCache();
    String orgId = orgCache != null && !CadEmptyUtils.isEmpty(orgCache) ? String.valueOf(orgCache.get(0)) : "0";
    String appNum = this.getView().getFormShowParameter().getAppId();
    // An empty org cache gives "0", so the parse still gets a number.
    Long orgL = Long.parseLong(orgId);
    DynamicObjectCollection costAccounts = StartCostHelper.getCostAccounts(orgL, null, appNum);
    if (costAccounts != null && !costAccounts.isEmpty()) {
      if (costAccounts.size() == 1) {
        QFilter orgFilter = new QFilter("org", "=", orgL);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
        enable.and("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter appNumQf = new QFilter("appnum", "=", appNum);
        QFilter[] filters = {orgFilter, isEnabledFilter, enable, appNumQf};
        DynamicObject[] startStdCosts = BusinessDataServiceHelper.load("sca_startstdcost", "org,entryentity.costaccount,entryentity.isenabled,entryentity.isinit", filters);
        // Only a single matching start-cost record leads to an import on this path.
        if (startStdCosts != null && startStdCosts.length == 1) {
          List<DynamicObject> selectData = new ArrayList<>();
          DynamicObject startStdCost = startStdCosts[0];
          DynamicObject org = startStdCost.getDynamicObject("org");
          DynamicObjectCollection entryEntity = startStdCost.getDynamicObjectCollection("entryentity");
          if (!CadEmptyUtils.isEmpty(entryEntity)) {
            for (DynamicObject entity : entryEntity) {
              boolean isEnabled = entity.getBoolean("isenabled");
              if (!isEnabled) {
                continue;
              }
              // A new sca_matallocimport object serves only to hold entry rows shaped like the
              // dialog's return value. Both paths then feed the same fields (costaccount,
              // currentperiod, org) to importMfgFeeBillBySys.
              DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sca_matallocimport");
              DynamicObjectCollection costaccountlist = dynamicObject.getDynamicObjectCollection("costaccountlist");
              DynamicObject entry = costaccountlist.addNew();
              DynamicObject costaccount = entity.getDynamicObject("costaccount");
              // Entries without a cost account are left out of selectData.
              if (!CadEmptyUtils.isEmpty(costaccount)) {
                entry.set("costaccount", costaccount);
                Long currentPeriodId = PeriodHelper.getProjectCostAccountCurrentPeriod(Long.valueOf(costaccount.getLong("id")));
                entry.set("currentperiod", BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter[]{new QFilter("id", "=", currentPeriodId)}));
                entry.set("org", org);
                selectData.add(entry);
              }
            }
            importMfgFeeBillBySys(selectData);
          }
        }
      } else {
        List<Object> manuOrgCache = getManuOrgCache();
        // With no manufacturing org cached, a single space is passed to the dialog.
        String manuOrgId = manuOrgCache != null && !CadEmptyUtils.isEmpty(manuOrgCache) ? manuOrgCache.get(0).toString() : " ";
        List<Object> orgIdList = new ArrayList<>(10);
        orgIdList.add(orgId);
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("sca_matallocimport");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("org", orgIdList);
        fsp.setCustomParam("manuorg", manuOrgId);
        fsp.setCloseCallBack(new CloseCallBack(getClass().getName(), "form"));
        this.getView().showForm(fsp);
      }
    } else {
      this.getView().showErrorNotification(ResManager.loadKDString("核算组织没有启用实际成本核算的成本账簿。", "MfgfeeBillList_7", "macc-pct", new Object[0]));
    }
  }

  /**
   * Hides the loading mask first, whatever the action. "form" imports the dialog's selection and
   * refreshes. "importResult" reports the outcome that the background task cached.
   */
  public void closedCallBack(ClosedCallBackEvent e) {
    super.closedCallBack(e);
    this.getView().hideLoading();
    String actionId = e.getActionId();

    switch (actionId) {
      case "form": {
        List<DynamicObject> selectData = (List<DynamicObject>) e.getReturnData();
        if (selectData != null && selectData.size() != 0) {
          importMfgFeeBillBySys(selectData);
          this.getView().invokeOperation("refresh");
        }
        return;
      }
      case "importResult": {
        String responseInfoStr = this.getPageCache().get("responseInfo");
        if (CadEmptyUtils.isEmpty(responseInfoStr)) {
          return;
        }
        ExecuteResult executeResult = (ExecuteResult) SerializationUtils.fromJsonString(responseInfoStr, ExecuteResult.class);
        String submitTip = executeResult.getSubmitTip();
        String aduitTip = executeResult.getAduitTip();
        Map<String, String> falseInfo = executeResult.getFalseInfo();

        // A failed import whose failure info carries "confirm" refreshes the list and then asks
        // whether to open the report. The answer reaches confirmCallBack as "showReport".
        if (!executeResult.isSuccess() && !CadEmptyUtils.isEmpty(falseInfo) && falseInfo.containsKey("confirm")) {
          this.getView().invokeOperation("refresh", OperateOption.create());
          this.getView().showConfirm(falseInfo.get("confirm"),
              MessageBoxOptions.OKCancel, new ConfirmCallBackListener("showReport", this));
          return;
        }

        // With no submit or audit tips the standard notification is shown. Otherwise one message
        // joins the success text with both tips.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(submitTip) && kd.bos.dataentity.utils.StringUtils.isEmpty(aduitTip)) {
          executeResult.showNotificationSample(this.getView());
          this.getView().invokeOperation("refresh", OperateOption.create());
        } else {
          StringBuilder tip = new StringBuilder();
          String successTip = (String) executeResult.getSuccessInfo().get("Success");
          tip.append(successTip)
              .append("\r\n")
              .append(submitTip)
              .append(aduitTip);
          this.getView().showMessage(tip.toString());
          this.getView().invokeOperation("refresh", OperateOption.create());
        }
        return;
      }
    }
  }

  /**
   * An empty report id does nothing. Otherwise the report bill opens in a new main tab.
   */
  private void showColReport(Long colReportId) {
    if (CadEmptyUtils.isEmpty(colReportId)) {
      return;
    }
    BillShowParameter billShowParameter = new BillShowParameter();
    billShowParameter.setFormId("cad_mfgfee_report");
    billShowParameter.setPkId(colReportId);
    billShowParameter.setCaption(
        ResManager.loadKDString("项目费用归集报告", "MfgfeeBillList_8", "macc-pct", new Object[0]));
    billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    getView().showForm(billShowParameter);
  }


  /**
   * Each selected row is imported on its own, so every cost account starts its own lock check and
   * progress task.
   */
  private void importMfgFeeBillBySys(List<DynamicObject> selectData) {
    if (selectData.size() == 1) {
      importMfgFeeBillSingleBySys(selectData.get(0));
    } else {
      for (DynamicObject selectDatum : selectData) {
        importMfgFeeBillSingleBySys(selectDatum);
      }
    }
  }

  /**
   * Builds the parameter map for MfgfeeBillImportHelper and runs the import in a progress task.
   * Period keys are built from the cost account id: account 5001 with current period 300 gives
   * "5001" mapped to 300L and "5001dyn" mapped to the period object. A missing period gives 0L.
   */
  private void importMfgFeeBillSingleBySys(DynamicObject selectRow) {
    Map<String, Object> paramMap = new HashMap(16);
    Set<Long> costAccountSet = new HashSet(16);

    DynamicObject costaccount = selectRow.getDynamicObject("costaccount");
    costAccountSet.add(costaccount.getLong("id"));
    paramMap.put(String.valueOf(costaccount.getLong("id")), selectRow.getDynamicObject("currentperiod") == null ? 0L : selectRow.getDynamicObject("currentperiod").getLong("id"));
    paramMap.put(costaccount.getLong("id") + "dyn", selectRow.getDynamicObject("currentperiod"));
    Long orgId = selectRow.getDynamicObject("org").getLong("id");
    List<Object> manuOrgCache = getManuOrgCache();
    String manuOrgId = (manuOrgCache != null && !CadEmptyUtils.isEmpty(manuOrgCache)) ? manuOrgCache.get(0).toString() : "0";
    paramMap.put("manuorg", CadEmptyUtils.isEmpty(manuOrgId) ? 0L : Long.parseLong(manuOrgId));
    String costCenterIdListStr = this.getPageCache().get("costCenterIdList");
    // The list comes from the JSON that checkAddWay cached, so its entries may be Integer, Long or
    // String; they are normalized below.
    List<Object> costCenterIdList = SerializationUtils.fromJsonString(costCenterIdListStr, List.class);
    Set<Long> orgIds = new HashSet(10);
    orgIds.add(orgId);
    Set<Long> groupOrgIds = GroupCostHelper.getGroupOrgIds(orgIds, "group");
    boolean isGroupOrg = groupOrgIds.contains(orgId);
    paramMap.put("isGroupOrg", isGroupOrg);
    // For a group org, the list also gets every audited, enabled cost center whose accounting org
    // is one of the group's orgs, added as strings.
    if (isGroupOrg) {
      List<Long> groupCropOrgIds = GroupCostHelper.getGroupCropOrgIds(orgId);
      QFilter filter = (new QFilter("accountorg", "in", groupCropOrgIds)).and("status", "=", "C").and("enable", "=", Boolean.valueOf(true));
      DynamicObjectCollection costCenters = QueryServiceHelper.query("bos_costcenter", "id", filter.toArray());
      if (!CadEmptyUtils.isEmpty(costCenters)) {
        Set<String> costCenterIds = (Set) costCenters.stream().map(x -> x.getString("id")).collect(Collectors.toSet());
        costCenterIdList.addAll(costCenterIds);
      }
    }
    IFormView view = this.getView();
    // When the user's data rule names any cost centers, entries outside that set are dropped.
    // toString makes the parse work for strings and numbers alike. Example: [11, 12, "13"] against
    // {11, 13} gives [11, "13"].
    Set<Long> dyDataRuleCostCenterIds = ImportServiceHelper.getDyDataRuleCostCenter(Long.parseLong(RequestContext.get().getUserId()), view.getFormShowParameter().getAppId(), getBillEntityId(), "4730fc9f000003ae",
        Collections.singletonList(orgId));
    if (!CadEmptyUtils.isEmpty(dyDataRuleCostCenterIds)) {
      List<Object> notInDataRules = new ArrayList<>(10);
      costCenterIdList.forEach(p -> {
        if (!dyDataRuleCostCenterIds.contains(Long.parseLong(p.toString()))) {
          notInDataRules.add(p);
        }
      });
      if (!CadEmptyUtils.isEmpty(costCenterIdList)) {
        costCenterIdList.removeAll(notInDataRules);
      }
    }
    List<Object> addList = new ArrayList();
    if (!CadEmptyUtils.isEmpty(costCenterIdList)) {
      // Integer entries are swapped for Long values and appended at the end. Example: [7
      // (Integer), 8L] becomes [8L, 7L]. String entries stay strings.
      Iterator<Object> iterator = costCenterIdList.iterator();
      while (iterator.hasNext()) {
        Object costCenterId = iterator.next();
        if (costCenterId instanceof Integer) {
          iterator.remove();
          //在循环中不能修改costCenterIdList
          addList.add(Long.parseLong(costCenterId.toString()));
        }
      }
      costCenterIdList.addAll(addList);
    }
    paramMap.put("costCenterIdList", costCenterIdList);
    paramMap.put("appnum", view.getFormShowParameter().getAppId());
    MfgFeeImportReport report = initializeReport(orgId, view.getFormShowParameter().getAppId());
    // The map is read only if its cache key exists, and its text is parsed by mapStringToMap.
    String centerManuMapString = this.getPageCache().get("centerManuMap");
    if (centerManuMapString != null) {
      Map<Long, Long> centerManuMap = mapStringToMap(centerManuMapString);
      paramMap.put("centerManuMap", centerManuMap);
    }
    paramMap.put("report", report);

    // Takes the "pctMfgFeeImport" exclusive lock for each cost account. A non-empty message means
    // the lock could not be taken, and the import stops before any task starts.
    for (Long costAccountId : costAccountSet) {
      String lockErrStr = SimpleMutexHelper.mfgCheckAndRequireXMutex("pctMfgFeeImport", costAccountId);
      if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(lockErrStr)) {
        this.getView().showErrorNotification(lockErrStr);
        return;
      }
    }
    List<Long> eliminPriceList = GroupCostHelper.isEliminPriceBatch(costAccountSet);
    paramMap.put("eliminPriceList", eliminPriceList);

    // A random progress id ties together the task, its error display and the cleanup.
    String progressId = UUID.randomUUID().toString();
    ProgressHelper.excute(getView(), progressId,
        ResManager.loadKDString("导入数据", "MfgfeeBillList_6",
            "macc-pct", new Object[0]),
        () -> {
          // The result starts empty, so even after an exception a serialized result reaches the
          // cache for closedCallBack. The error itself is shown on the progress with this id, and
          // the progress parameters are cleared either way.
          ExecuteResult executeResult = new ExecuteResult();
          try {
            executeResult = MfgfeeBillImportHelper.importMfgFeeBillBySys(
                orgId,
                costAccountSet,
                costCenterIdList,
                paramMap, progressId);
          } catch (Exception e) {
            ProgressHelper.showError(progressId, e.getMessage());
          } finally {
            ProgressHelper.clearProgressParam(progressId);
          }
          String responseInfoStr = SerializationUtils.toJsonString(executeResult);
          this.getPageCache().put("responseInfo", responseInfoStr);
        }, new CloseCallBack(this.getClass().getName(), closeBack_importResult)
    );
    // The refresh is requested right after the task is started.
    view.invokeOperation("refresh");
  }


  /**
   * Fills the srcbillnum cell of each voucher-sourced row on the current page with voucher bill
   * numbers. Source ids are split on "@", looked up in gl_voucher, and joined with ",". Example:
   * "1001@1002" with bill numbers V1 and V2 shows "V1,V2".
   */
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);

    // 为来源为凭证的行回填来源单据号
    BillList billList = this.getControl("billlistap");
    ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
    if (rows.isEmpty()) {
      return;
    }
    // Rows whose source id is a single space or null are excluded, as are all non-voucher rows.
    QFilter filter = new QFilter("srcbillid", "!=", " ");
    filter.and("srcbillid", "is not null", null);
    filter.and("srcbilltype", "=", "VOUCHER");
    filter.and("id", "in", rows.getPrimaryKeyValues());
    DynamicObjectCollection cad_mfgfeebill = QueryServiceHelper.query("pct_mfgfee", "id,srcbillid",
        new QFilter[]{filter});

    if (cad_mfgfeebill.isEmpty()) {
      return;
    }

    Map<Long, String> mfgMap = new HashMap(20);
    Set<Long> ids = new HashSet<>();
    for (DynamicObject dynamicObject : cad_mfgfeebill) {
      String srcBillId = dynamicObject.getString("srcbillid");
      mfgMap.put(dynamicObject.getLong("id"), srcBillId);
      String[] split = srcBillId.split("@");
      for (int i = 0; i < split.length; i++) {
        ids.add(Long.parseLong(split[i]));
      }
    }

    Map<String, String> glMap = new HashMap(20);
    DynamicObjectCollection gl_voucher = QueryServiceHelper.query("gl_voucher", "id,billno",
        new QFilter[]{new QFilter("id", "in", ids)});


    for (DynamicObject dynamicObject : gl_voucher) {
      // Keys are kept as strings so that the split parts of srcbillid can look them up directly.
      glMap.put(dynamicObject.getString("id"), dynamicObject.getString("billno"));
    }

    for (ListSelectedRow row : rows) {
      String value = mfgMap.get(row.getPrimaryKeyValue());
      if (kd.bos.dataentity.utils.StringUtils.isEmpty(value)) {
        continue;
      }
      String[] glIds = value.split("@");
      StringJoiner result = new StringJoiner(",");
      for (int i = 0; i < glIds.length; i++) {
        // Ids with no matching voucher are skipped. A row where none match keeps its cell
        // unchanged.
        String val = glMap.get(glIds[i]);
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(val)) {
          result.add(val);
        }
      }
      if (!kd.bos.dataentity.utils.StringUtils.isEmpty(result.toString())) {
        billList.setCellFieldValue("srcbillnum", row.getRowKey(), result.toString());
      }
    }
  }
  /**
   * Hides the product group column only when the app id is "sca".
   */
  private void productGroupVisible(BeforeCreateListColumnsArgs args) {
    String appId = this.getView().getFormShowParameter().getAppId();
    if ("sca".equals(appId)) {
      ListViewUtils.hiddenListColumn(args, Sets.newHashSet(new String[]{"productgroup.name"}));
    }
  }
  /**
   * Header of the import report: current user, server time, a generated id and bill number, org
   * and app. It goes into the parameter map under "report".
   */
  private MfgFeeImportReport initializeReport(Long orgId, String appNum) {
    MfgFeeImportReport report = new MfgFeeImportReport();
    report.setCreator(RequestContext.get().getCurrUserId());
    report.setCreateTime(TimeServiceHelper.now());
    report.setId(ID.genLongId());
    report.setBillNo(ID.genStringId());
    report.setOrgId(orgId);
    report.setAppNum(appNum);
    return report;
  }
  /**
   * "colreport" opens the report list; "searchconfig" works on the selected bills.
   */
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    String key = evt.getItemKey();

    switch (key) {
      case "colreport" -> viewColReport();
      case "searchconfig" -> searchConfig();
    }
  }
  /**
   * Does nothing without a selection. Otherwise it passes the selected keys and this view to
   * ImportServiceHelper.
   */
  private void searchConfig(){
    BillList billList = this.getControl("billlistap");
    ListSelectedRowCollection rows = billList.getSelectedRows();
    if (rows.size() == 0){
      return;
    }
    ImportServiceHelper.seachConfig(rows.getPrimaryKeyValues(),"pct_mfgfee",getView());
  }
  /**
   * Opens the cad_mfgfee_report list with the app id and the first cached org, or "0" if the org
   * cache is empty.
   */
  private void viewColReport() {
    ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("cad_mfgfee_report", true, 1,false);
    List<Object> orgCache = getOrgCache();
    String orgId = (orgCache != null && !CadEmptyUtils.isEmpty(orgCache)) ? String.valueOf(orgCache.get(0)) : "0";
    listShowParameter.setCustomParam("appnum", getView().getFormShowParameter().getAppId());
    listShowParameter.setCustomParam("org", orgId);
    listShowParameter.setCaption(
        ResManager.loadKDString("项目费用归集报告", "MfgfeeBillList_8", "macc-pct", new Object[0]));
    this.getView().showForm(listShowParameter);
  }
  /**
   * Parses text of the form "{k=v, k=v}" into Long pairs. Example: "{10=20, 30=40}" gives 10
   * mapped to 20 and 30 mapped to 40.
   */
  public Map<Long, Long> mapStringToMap(String str) {
    // Null or text shorter than two characters yields an empty map.
    if (str == null || str.length() < 2) {
      return new HashMap(0);
    }

    // 去除首尾的 { 和 }
    str = str.substring(1, str.length() - 1);

    // 处理空映射情况
    if (str.trim().isEmpty()) {
      return new HashMap(0);
    }

    // 分割键值对
    String[] strs = str.split(",");
    Map<Long, Long> map = new HashMap<>(strs.length);

    for (String string : strs) {
      // Each pair is split on its first "=" only. Pieces without "=" are skipped, and a later
      // duplicate key overwrites an earlier one.
      String[] kv = string.split("=", 2);
      // 跳过不含 = 的项
      if (kv.length >= 2) {
        try {
          Long key = Long.parseLong(kv[0].trim());
          Long value = Long.parseLong(kv[1].trim());
          map.put(key, value);
        } catch (NumberFormatException ex) {
          // A non-numeric key or value skips only that pair: "{10=x}" gives an empty map and a
          // warning.
          logger.warn("mapStringToMap 解析失败: {}", string);
        }
      }
    }
    return map;
  }
}
