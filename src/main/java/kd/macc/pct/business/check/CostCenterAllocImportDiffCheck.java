/*
 * Compares, for one org, cost account and period, the manufacturing fee collected on real-posted
 * fee bills with the amounts on cost-center allocation bills, per cost center and expense item.
 * doCheck fetches both sides and pads each side with the other's amount column. It then unions the
 * two sets, sums them per center and item, and keeps the groups whose two totals differ. While
 * querying, bill numbers are gathered into two maps keyed "centerId@expId", so the output step can
 * name the bills behind each difference. Any difference is written as detail rows into the
 * single-check context, and the check is marked not passed.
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

public class CostCenterAllocImportDiffCheck extends AbstractSingleCalcCheckAction {

    private static final String SELECT_FIELDS = "centerId,centerNumber,centerName,expId,expNumber,expName";

    @Override
    protected void doCheck() {
        CalcCheckContext context = getContext();
        if(context == null){
            return;
        }

        //归集单数据
        Map<String, List<String>> mfgBillNosMap = new HashMap<>(10);
        Map<String, List<String>> allocBillNosMap = new HashMap<>(10);
        DataSet mfgFeeDataSet = getMfgFeeDataSet(context, mfgBillNosMap);
        // With no nonzero fee totals the check ends here, so allocation bills are not examined at
        // all.
        if(mfgFeeDataSet.isEmpty()){
            return;
        }

        //成本中心间分配单
        DataSet ccAllocDataSet = getCcAllocDataSet(context, allocBillNosMap);
        // The fee side gets a zero allocamount column and the allocation side a zero mfgamount
        // column. Both sets then share one schema for the union. The allocation side is padded
        // only when it will actually be unioned.
        mfgFeeDataSet = mfgFeeDataSet.addField("0.0", "allocamount");
        if(!ccAllocDataSet.isEmpty()){
            ccAllocDataSet = ccAllocDataSet.addField("0.0", "mfgamount");
        }

        DataSet resultDs = null;
        if(!ccAllocDataSet.isEmpty()){
            resultDs = DataSetUtils.union(mfgFeeDataSet, ccAllocDataSet);
        }else {
            resultDs = mfgFeeDataSet;
        }
        // Example: center 1001, item 7, fee total 500 and allocation total 300 become one group
        // with mfgamount 500 and allocamount 300. The filter below keeps that group.
        resultDs = resultDs.groupBy(new String[]{"centerId", "centerNumber", "centerName", "expId", "expNumber", "expName"})
                .sum("mfgamount").sum("allocamount").finish();
        // Zero totals were dropped on each side before this point. So a center and item found on
        // only one side always has a nonzero total against 0 and is always reported.
        resultDs = resultDs.filter("mfgamount != allocamount");

        if(!resultDs.isEmpty()){
            //检查出结果，需要返回
            outputDiffResult(resultDs, mfgBillNosMap, allocBillNosMap);
        }

    }

    private DataSet getMfgFeeDataSet(CalcCheckContext context, Map<String, List<String>> billNosMap) {
        MfgAllocService mfgAllocService = new MfgAllocService();
        DataSet allocStdDs = mfgAllocService.getMfgAllocStd(context.getOrgId(), context.getCostAccountId(),
                MfgFeeAllocTypeEnum.NONPROD.getValue(), context.getAppNum(), context.getPeriodId());
        // Only cost centers that appear with a positive id in the non-production allocation
        // standard are used to select fee bills. The set removes repeats.
        DataSet stdCostcenterDs = allocStdDs.filter("costcenter > 0");
        Set<Long> stdCostcenterIds = new HashSet<>(10);
        while(stdCostcenterDs.hasNext()){
            Long costcenterId = stdCostcenterDs.next().getLong("costcenter");
            stdCostcenterIds.add(costcenterId);
        }

        QFilter filter = getCommonFilter(context);
        filter.and(new QFilter("posttype", "=", "REAL"));
        QFilter costCenterFilter = new QFilter("costcenter", "in", stdCostcenterIds);
        // Restricts the query to fee rows that carry no cost object.
        costCenterFilter.and(new QFilter("costobject", "=", 0L));
        DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey("doCheck"),
                "pct_mfgfee", "billno," +
                        "costcenter.id as centerId,costcenter.number as centerNumber,costcenter.name as centerName," +
                        "expenseitem.id as expId,expenseitem.number as expNumber,expenseitem.name as expName,totalamount as mfgamount",
                new QFilter[]{filter, costCenterFilter}, null);
        if(dataSet.isEmpty()){
            return dataSet;
        }
        // addBillNo iterates a copy, so this DataSet is still available for the grouping below.
        addBillNo(dataSet.copy(), billNosMap);
        dataSet = dataSet.groupBy(new String[]{"centerId", "centerNumber", "centerName", "expId", "expNumber", "expName"}).sum("mfgamount").finish();
        // A center and item whose fees net to exactly zero is dropped and never compared.
        dataSet = dataSet.filter("mfgamount != 0");
        return dataSet;
    }

    private DataSet getCcAllocDataSet(CalcCheckContext context, Map<String, List<String>> allocBillNosMap) {
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and(new QFilter("costaccount", "=", context.getCostAccountId()));
        filter.and(new QFilter("period", "=", context.getPeriodId()));
        // Only allocation bills with allocation status "2" are counted.
        filter.and(new QFilter("allocstatus", "=", "2"));
        // Manufacturing-org and cost-center restrictions are added only when the context supplies
        // a non-empty list. Otherwise all of them match.
        if(!CadEmptyUtils.isEmpty(context.getManuOrgIds())){
            filter.and(new QFilter("manuorg", "in", context.getManuOrgIds()));
        }
        if(!CadEmptyUtils.isEmpty(context.getCostCenterIds())){
            filter.and(new QFilter("costcenter", "in", context.getCostCenterIds()));
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey("doCheck"),
                "pct_costcenteralloc", "billno," +
                        "costcenter.id as centerId,costcenter.number as centerNumber,costcenter.name as centerName," +
                        "expenseitem.id as expId,expenseitem.number as expNumber,expenseitem.name as expName," +
                        "entryentity.allocamt as allocamount",
                new QFilter[]{filter}, null);
        if(dataSet.isEmpty()){
            return dataSet;
        }
        addBillNo(dataSet.copy(), allocBillNosMap);
        dataSet = dataSet.groupBy(new String[]{"centerId", "centerNumber", "centerName", "expId", "expNumber", "expName"}).sum("allocamount").finish();
        dataSet = dataSet.filter("allocamount != 0");
        return dataSet;
    }

    private void outputDiffResult(DataSet diffDataSet, Map<String, List<String>> mfgBillNosMap,
                                  Map<String, List<String>> allocBillNosMap) {
        String checkDesc = ResManager.loadKDString("成本中心间分配单导入费用存在差异。", "CostCenterAllocImportDiffCheck_0", "macc-pct");
        String detailDesc = ResManager.loadKDString("归集单%1$s费用未导入到成本中心间费用分配，请重新导入。", "CostCenterAllocImportDiffCheck_1", "macc-pct");
        String srcNotExistDesc = ResManager.loadKDString("分配单%1$s对应的归集单不存在，请重新导入。", "CostCenterAllocImportDiffCheck_2", "macc-pct");
        String bothExistDesc = ResManager.loadKDString("成本中心“编码：%1$s，名称：%2$s”下，费用项目“编码：%3$s，名称：%4$s”归集的费用与分配单存在差异，归集单单号：%5$s、分配单单号：%6$s。", "CostCenterAllocImportDiffCheck_3", "macc-pct");
        while(diffDataSet.hasNext()){
            Row row = diffDataSet.next();
            // The key must be built exactly as in addBillNo: the center read as a long and the
            // item id read as a string. Otherwise the map lookups miss.
            String mapKey = String.format("%s@%s", row.getLong("centerId"), row.getString("expId"));
            List<String> mfgBillNos = mfgBillNosMap.get(mapKey);
            List<String> allocBillNos = allocBillNosMap.get(mapKey);

            // When both sides have bills for this center and item, one combined message lists the
            // fee bill numbers and the allocation bill numbers.
            if(allocBillNos != null && !allocBillNos.isEmpty() &&
                mfgBillNos != null && !mfgBillNos.isEmpty()){
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCostCenter(row.getLong("centerId"));
                info.setCheckDetailResult(String.format(bothExistDesc, row.getString("centerNumber"),
                        row.getString("centerName"), row.getString("expNumber"), row.getString("expName"),
                        getCollStr(mfgBillNos), getCollStr(allocBillNos)));
                getSingleCheckContext().getCheckDetailResult().add(info);
                continue;
            }

            // Only fee bills: one message per fee bill, saying its fees were not imported.
            if(mfgBillNos != null && !mfgBillNos.isEmpty()){
                for(String billNo : mfgBillNos){
                    CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                    info.setCostCenter(row.getLong("centerId"));
                    info.setCheckDetailResultNotCut(String.format(detailDesc, billNo));
                    getSingleCheckContext().getCheckDetailResult().add(info);
                }
                continue;
            }

            // Only allocation bills: one message per allocation bill, saying its source fee bill
            // is missing. If neither map has the key, for example because every bill number was
            // blank, this row produces no message.
            if(allocBillNos != null){
                for(String billNo : allocBillNos){
                    CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                    info.setCostCenter(row.getLong("centerId"));
                    info.setCheckDetailResultNotCut(String.format(srcNotExistDesc, billNo));
                    getSingleCheckContext().getCheckDetailResult().add(info);
                }
            }
        }

        // If the detail list is empty, the check result and pass flag are left unchanged.
        if(CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())){
            return;
        }

        getSingleCheckContext().setCheckResult(checkDesc);
        getSingleCheckContext().setPass(false);//校验失败
    }

    private void addBillNo(DataSet ds, Map<String, List<String>> billNosMap){
        // distinct keeps each bill once per center and item. Example: bill "A" with two entry
        // lines for the same center and item adds "A" only once.
        DataSet copyDs = ds.select("billno,centerId,expId").distinct();
        for(Row row : copyDs){
            String billNo = row.getString("billno");
            // Rows without a bill number are skipped, so their amounts still count toward the
            // difference but no bill is named for them.
            if(billNo == null || billNo.isEmpty()){
                continue;
            }
            String key = String.format("%s@%s", row.getLong("centerId"), row.getString("expId"));
            // The key format here must stay in step with the lookup in outputDiffResult.
            billNosMap.computeIfAbsent(key, t -> new ArrayList<>()).add(billNo);
        }
    }

    /**
     * Joins the bill numbers with commas and no spaces. For example, ["F1","F2"] becomes "F1,F2",
     * and null or an empty collection gives "".
     */
    private String getCollStr(Collection<String> billNos){
        if(billNos == null || billNos.isEmpty()){
            return "";
        }

        StringBuilder sb = new StringBuilder();
        int seq = 0;
        for(String billno : billNos){
            // The comma goes before every element except the first, so no separator trails at the
            // end.
            if(seq > 0){
                sb.append(",");
            }
            sb.append(billno);
            seq++;
        }
        return sb.toString();
    }

}
