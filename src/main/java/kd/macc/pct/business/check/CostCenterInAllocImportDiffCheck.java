/*
 * Checks whether the amounts on cost-center-internal allocation bills (pct_costcenterinalloc)
 * match their sources: actual manufacturing fees from pct_mfgfee (source type A) and amounts
 * allocated to beneficiary cost centers by pct_costcenteralloc (source type B). doCheck loads the
 * three data sets through the get*DataSet helpers. Each helper also records bill numbers per cost
 * center and expense item into a map passed in by the caller. Source and allocation sums are
 * merged per cost center, expense item and source type, and the groups whose totals differ go to
 * outputDiffResult. That method writes detail rows, then marks the single check as failed.
 */
package kd.macc.pct.business.check;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.enums.MfgFeeAllocTypeEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.macc.pct.business.feealloc.MfgAllocService;

/**
 * @Description: 成本中心内分配单导入的数据与数据源数据做差异校验
 */
public class CostCenterInAllocImportDiffCheck extends AbstractSingleCalcCheckAction {
    private static final String SELECT_FIELDS = "centerId,centerNumber,centerName,expId,expNumber,expName";
    @Override
    protected void doCheck() {
        CalcCheckContext context = getContext();
        if(context == null){
            return ;
        }

        // Keyed by "centerId@expId", each map lists the bill numbers behind that cost center and
        // expense item. The loaders fill them as a side effect, and outputDiffResult reads them to
        // name bills in messages.
        Map<String, List<String>> mfgBillNosMap = new HashMap<>(10);
        Map<String, List<String>> ccAllocBillNosMap = new HashMap<>(10);
        Map<String, List<String>> innerAllocBillNosMap = new HashMap<>(10);
        //成本中心的制造费用（排除非生产分配标准中的成本中心，成本对象的费用除外）
        DataSet mfgFeeDataSet = getMfgFeeDataSet(context, mfgBillNosMap);
        //成本中心间费用分配单分配给受益成本中心的费用
        DataSet ccAllocDataSet = getCcAllocDataSet(context, ccAllocBillNosMap);
        // Stays null when both source sets are empty, so later steps test for null as well as
        // emptiness.
        DataSet srcResultDs = null;
        if(!mfgFeeDataSet.isEmpty() && !ccAllocDataSet.isEmpty()){
            srcResultDs = DataSetUtils.union(mfgFeeDataSet, ccAllocDataSet);
        }else if(!mfgFeeDataSet.isEmpty()){
            srcResultDs = mfgFeeDataSet;
        }else if(!ccAllocDataSet.isEmpty()){
            srcResultDs = ccAllocDataSet;
        }
        if(srcResultDs != null && !srcResultDs.isEmpty()){
            // Types A and B stay apart here because srctype is a grouping key, so a center/expense
            // pair fed by both sources yields two rows.
            srcResultDs = srcResultDs.groupBy(new String[]{"centerId", "centerNumber", "centerName", "expId", "expNumber", "expName", "srctype"})
                    .sum("amount").finish();
            // A zero sum counts as no source amount at all, so it cannot produce a difference
            // against a missing allocation.
            srcResultDs = srcResultDs.filter("amount != 0");
        }
        //成本中心内被分配费用
        DataSet innerAllocDataSet = getInnerAllocDataSet(context, innerAllocBillNosMap);
        // With neither source amounts nor allocation amounts there is nothing to compare, and no
        // result is written.
        if((srcResultDs == null || srcResultDs.isEmpty()) && innerAllocDataSet.isEmpty()){
            return ;
        }
        if(srcResultDs != null && !srcResultDs.isEmpty()){
            // Each side gets the other side's amount column set to 0.0, so both sets share the
            // fields amount and allocamt before the union.
            srcResultDs = srcResultDs.addField("0.0", "allocamt");
        }
        if(!innerAllocDataSet.isEmpty()){
            innerAllocDataSet = innerAllocDataSet.addField("0.0", "amount");
        }
        DataSet resultDs = null;
        if(srcResultDs != null && !srcResultDs.isEmpty() && !innerAllocDataSet.isEmpty()){
            resultDs = DataSetUtils.union(srcResultDs, innerAllocDataSet);
        }else if(srcResultDs != null && !srcResultDs.isEmpty()){
            resultDs = srcResultDs;
        }else if(!innerAllocDataSet.isEmpty()){
            resultDs = innerAllocDataSet;
        }
        if(resultDs == null || resultDs.isEmpty()){
            return ;
        }
        // Grouping again folds each source row and its matching allocation row into one row.
        // Example: center 1001, expense 2002, type A with source amount 150 and allocated 120
        // gives amount 150, allocamt 120.
        resultDs = resultDs.groupBy(new String[]{"centerId", "centerNumber", "centerName", "expId", "expNumber", "expName", "srctype"})//应该包含来源类型
                .sum("amount").sum("allocamt").finish();
        // Only mismatched groups survive. The 150 vs 120 example above is kept, while 150 vs 150
        // is dropped.
        resultDs = resultDs.filter("amount != allocamt");
        if(!resultDs.isEmpty()){
            //导入的数据和源数据存在差异，输出差异信息
            outputDiffResult(resultDs, mfgBillNosMap, ccAllocBillNosMap, innerAllocBillNosMap);
        }
    }

    /**
     * 获取成本中心的制造费用实发数：排除非生产分配标准中的成本中心，成本对象的费用除外
     */
    private DataSet getMfgFeeDataSet(CalcCheckContext context, Map<String, List<String>> mfgBillNosMap){
        // Cost centers named in the non-production allocation standard for this org, cost account,
        // app and period are collected first, so their fees can be excluded from the query below.
        MfgAllocService mfgAllocService = new MfgAllocService();
        //核算维度的非生产成本中心分配标准
        DataSet allocStdDs = mfgAllocService.getMfgAllocStd(context.getOrgId(),
                context.getCostAccountId(), MfgFeeAllocTypeEnum.NONPROD.getValue(),
                context.getAppNum(), context.getPeriodId());
        // Standard rows whose costcenter is not positive are ignored and add nothing to the
        // exclusion set.
        DataSet stdCostcenterDs = allocStdDs.filter("costcenter > 0");
        Set<Long> stdCostcenterIds = new HashSet<>(10);
        while (stdCostcenterDs.hasNext()){
            Long costcenterId = stdCostcenterDs.next().getLong("costcenter");
            stdCostcenterIds.add(costcenterId);
        }
        QFilter filter = this.getCommonFilter(context);
        filter.and(new QFilter("posttype", "=", "REAL"));//只要实发数据
        // A fee row is kept if its cost center is outside the standard set, or if it carries a
        // non-zero cost object even when the center is in the set.
        QFilter costCenterFilter = new QFilter("costcenter", "not in", stdCostcenterIds);
        costCenterFilter.or(new QFilter("costobject", "!=", 0L));
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("doCheck"),
                "pct_mfgfee", "billno,costcenter.id as centerId,costcenter.number as centerNumber,costcenter.name as centerName," +
                        "expenseitem.id as expId,expenseitem.number as expNumber,expenseitem.name as expName,totalamount as amount", new QFilter[]{filter, costCenterFilter}, null);
        if(dataSet.isEmpty()){
            return dataSet;
        }
        // Bill numbers are read from a copy because the grouping below drops the billno column and
        // still needs the original rows.
        addBillNo(dataSet.copy(), mfgBillNosMap);
        dataSet = dataSet.groupBy(new String[]{"centerId", "centerNumber", "centerName", "expId", "expNumber", "expName"})
                .sum("amount").finish();
        // A literal 'A' tags every manufacturing-fee row, and outputDiffResult uses this tag to
        // pick the bill-number map and message.
        dataSet = dataSet.addField("'A'", "srctype");//来源类型：A 制造费用
        return dataSet;
    }

    /**
     * 要分配给成本中心的费用（成本中心间的费用分配）
     */
    private DataSet getCcAllocDataSet(CalcCheckContext context, Map<String, List<String>> ccAllocBillNosMap){
        // This filter is built by hand instead of through getCommonFilter, and it additionally
        // requires allocstatus to equal "2".
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and(new QFilter("costaccount", "=", context.getCostAccountId()));
        filter.and(new QFilter("period", "=", context.getPeriodId()));
        filter.and(new QFilter("allocstatus", "=", "2"));
        if(!CadEmptyUtils.isEmpty(context.getManuOrgIds())) {
            filter.and(new QFilter("manuorg", "in", context.getManuOrgIds()));
        }
        if(!CadEmptyUtils.isEmpty(context.getCostCenterIds())){
            // The cost-center restriction applies to the entry-level beneficiary cost center, so
            // it matches the centerId read below.
            filter.and(new QFilter("entryentity.benefcostcenter", "in", context.getCostCenterIds()));
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("doCheck"),
                "pct_costcenteralloc", "billno,entryentity.benefcostcenter.id as centerId,entryentity.benefcostcenter.number as centerNumber,entryentity.benefcostcenter.name as centerName," +
                        "expenseitem.id as expId,expenseitem.number as expNumber,expenseitem.name as expName,entryentity.allocamt as amount", new QFilter[]{filter}, null);
        if(dataSet.isEmpty()){
            return dataSet;
        }
        addBillNo(dataSet.copy(), ccAllocBillNosMap);
        // Amounts from several entries and bills for the same beneficiary center and expense item
        // are summed into one row.
        dataSet = dataSet.groupBy(new String[]{"centerId", "centerNumber", "centerName", "expId", "expNumber", "expName"})
                .sum("amount").finish();
        dataSet = dataSet.addField("'B'", "srctype");//来源类型：B 成本中心间费用分配
        return dataSet;
    }

    /**
     * 获取成本中心内分配单数据
     */
    private DataSet getInnerAllocDataSet(CalcCheckContext context, Map<String, List<String>> innerAllocBillNosMap){
        // Uses the same org, cost account, period, manufacturing org and cost center conditions as
        // the B query, but has no allocation-status condition.
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and(new QFilter("costaccount", "=", context.getCostAccountId()));
        filter.and(new QFilter("period", "=", context.getPeriodId()));
        if(!CadEmptyUtils.isEmpty(context.getManuOrgIds())) {
            filter.and(new QFilter("manuorg", "in", context.getManuOrgIds()));
        }
        if(!CadEmptyUtils.isEmpty(context.getCostCenterIds())){
            filter.and(new QFilter("benefcostcenter", "in", context.getCostCenterIds()));
        }
        // The expense item comes from allocexpenseitem, and srctype is read from the bill itself,
        // so each row is matched to source type A or B.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("doCheck"),
                "pct_costcenterinalloc", "billno,benefcostcenter.id as centerId,benefcostcenter.number as centerNumber,benefcostcenter.name as centerName," +
                        "allocexpenseitem.id as expId,allocexpenseitem.number as expNumber,allocexpenseitem.name as expName,entryentity.allocamt as allocamt,srctype", new QFilter[]{filter}, null);
        if(dataSet.isEmpty()){
            return dataSet;
        }
        addBillNo(dataSet.copy(), innerAllocBillNosMap);
        // Summing per source type keeps allocations of type A and type B for one center and
        // expense item apart, matching the grouping of the source side.
        dataSet = dataSet.groupBy(new String[]{"centerId", "centerNumber", "centerName", "expId", "expNumber", "expName", "srctype"})//应该包含来源类型
                .sum("allocamt").finish();
        // Groups that net to zero are dropped, like zero sums on the source side.
        dataSet = dataSet.filter("allocamt != 0");
        return dataSet;
    }

    /**
     * Each differing row falls into one of three cases, chosen by which bill-number lists exist
     * for its center/expense key. When both source and allocation bills exist, one combined
     * message lists both. When only source bills exist, one message is written per source bill.
     * When only allocation bills exist, one message is written per allocation bill.
     */
    private void outputDiffResult(DataSet diffDataSet, Map<String, List<String>> mfgBillNosMap,
                                  Map<String, List<String>> ccAllocBillNosMap, Map<String, List<String>> innerAllocBillNosMap){
        String checkDesc = ResManager.loadKDString("成本中心内分配单导入费用存在差异。", "CostCenterInAllocImportDiffCheck_0", "macc-pct", new Object[0]);
        String detailADesc = ResManager.loadKDString("归集单%1$s费用未导入到成本中心内费用分配，请重新导入。", "CostCenterInAllocImportDiffCheck_4", "macc-pct", new Object[0]);
        String detailBDesc = ResManager.loadKDString("成本中心间费用分配单%1$s费用未导入到成本中心内费用分配，请重新导入。", "CostCenterInAllocImportDiffCheck_5", "macc-pct", new Object[0]);
        String srcNotExistDesc = ResManager.loadKDString("分配单%1$s对应的归集单或成本中心间费用分配单不存在，请重新导入。", "CostCenterInAllocImportDiffCheck_1", "macc-pct", new Object[0]);
        String srcTypeADesc = ResManager.loadKDString("成本中心“编码：%1$s，名称：%2$s”下，费用项目“编码：%3$s，名称：%4$s”归集的费用与分配单存在差异，归集单单号：%5$s、分配单单号：%6$s。", "CostCenterInAllocImportDiffCheck_2", "macc-pct", new Object[0]);
        String srcTypeBDesc = ResManager.loadKDString("成本中心“编码：%1$s，名称：%2$s”下，费用项目“编码：%3$s，名称：%4$s”归集的费用与分配单存在差异，成本中心间费用分配单单号：%5$s、分配单单号：%6$s。", "CostCenterInAllocImportDiffCheck_3", "macc-pct", new Object[0]);
        // Each row reaching this loop already has amount != allocamt.
        while(diffDataSet.hasNext()){
            Row row = diffDataSet.next();
            // The key must use the same "centerId@expId" format as addBillNo, or no bill list is
            // found and the row produces no message.
            String mapKey = String.format("%s@%s", row.getLong("centerId"), row.getString("expId"));
            String srctype = row.getString("srctype");
            // Only type "B" reads the cost-center-allocation bills, and any other type reads the
            // manufacturing-fee bills. The allocation map has no srctype in its key, so it lists
            // allocation bills of both types for the pair.
            List<String> srcBillNos = "B".equals(srctype) ? ccAllocBillNosMap.get(mapKey) : mfgBillNosMap.get(mapKey);
            List<String> innerAllocBillNos = innerAllocBillNosMap.get(mapKey);
            // Both lists non-empty means the pair was imported but the amounts differ, so a single
            // message names the center, the expense item and all bills of both kinds.
            if((innerAllocBillNos != null && !innerAllocBillNos.isEmpty())
                    && (srcBillNos != null && !srcBillNos.isEmpty())){
                //既有归集也有分配数据，金额不相等
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCostCenter(row.getLong("centerId"));
                if("B".equals(srctype)){
                    info.setCheckDetailResult(String.format(srcTypeBDesc, row.getString("centerNumber"), row.getString("centerName"),
                            row.getString("expNumber"), row.getString("expName"), getCollStr(srcBillNos), getCollStr(innerAllocBillNos)));
                }else{
                    info.setCheckDetailResult(String.format(srcTypeADesc, row.getString("centerNumber"), row.getString("centerName"),
                            row.getString("expNumber"), row.getString("expName"), getCollStr(srcBillNos), getCollStr(innerAllocBillNos)));
                }
                getSingleCheckContext().getCheckDetailResult().add(info);
            }else if(srcBillNos != null && !srcBillNos.isEmpty()){
                //只有归集数据，未导入
                String desc = "B".equals(srctype) ? detailBDesc : detailADesc;
                // Source bills exist but no allocation bill does, so each source bill is reported
                // as not imported.
                for(String billNo : srcBillNos){
                    CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                    info.setCostCenter(row.getLong("centerId"));
                    info.setCheckDetailResultNotCut(String.format(desc, billNo));
                    getSingleCheckContext().getCheckDetailResult().add(info);
                }
            }else if(innerAllocBillNos != null){
                //只有分配数据，来源单据不存在
                for(String billNo : innerAllocBillNos){
                    CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                    info.setCostCenter(row.getLong("centerId"));
                    info.setCheckDetailResultNotCut(String.format(srcNotExistDesc, billNo));
                    getSingleCheckContext().getCheckDetailResult().add(info);
                }
            }
        }
        // The check is marked failed only when the detail list holds at least one entry. A
        // differing row whose key has no bills on either side adds nothing.
        if(CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())){
            return ;
        }
        getSingleCheckContext().setCheckResult(checkDesc);
        getSingleCheckContext().setPass(false);
    }

    /**
     * 保存数据的单号
     */
    private void addBillNo(DataSet ds, Map<String, List<String>> billNosMap){
        // Distinct billno/center/expense triples stop a bill with several entries for one pair
        // from being listed twice under that key.
        DataSet copyDs = ds.select("billno,centerId,expId").distinct();
        for(Row row : copyDs){
            String billNo = row.getString("billno");
            if(billNo == null || billNo.isEmpty()){
                continue;
            }
            // Example: centerId 1001 and expId "2002" give the key "1001@2002". Rows with a null
            // or empty billno were skipped above and never reach a map.
            String key = String.format("%s@%s", row.getLong("centerId"), row.getString("expId"));
            billNosMap.computeIfAbsent(key, t -> new ArrayList<>()).add(billNo);
        }
    }

    /**
     * 编号集合转成字符串
     */
    private String getCollStr(Collection<String> billNos){
        // A null or empty collection gives "", so the message placeholder is simply left blank.
        if(billNos == null || billNos.isEmpty()){
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int seq = 0;
        // Bill numbers are joined with a comma and no spaces, so ["A1","A2"] becomes "A1,A2".
        for(String billno : billNos){
            if(seq > 0){
                sb.append(",");
            }
            sb.append(billno);
            seq++;
        }
        return sb.toString();
    }
}
