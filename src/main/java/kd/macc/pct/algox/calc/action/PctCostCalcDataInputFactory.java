/*
 * Builds the inputs for project cost transfer calculation: three OrmInput queries over allocation
 * documents, one over cost objects, and one DataSetX of initial amounts opened on a JobSession.
 * The allocation and initial inputs share a nine-column row layout: cost object, element,
 * sub-element, amount, project amount, project currency, exchange rate, rate table and data type.
 * So rows from different sources have the same shape. The data type column marks the source: A for
 * material, cost-center and initial amounts, B for project fee transfer results. Only
 * buildInitFeeDataSet reads data itself; the others just describe queries.
 */
package kd.macc.pct.algox.calc.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.macc.pct.algox.calc.PctCostCalcArgs;

/**
 * 项目费用结转入口数据源。
 */
public class PctCostCalcDataInputFactory{

    private static final Log logger = LogFactory.getLog(PctCostCalcDataInputFactory.class);
    /**
     * Each builder appends its own suffix to this prefix, so every input gets a distinct algo key.
     */
    private static final String ALGOKEY_PRE = "PctCostCalcInput-";

    /**
     * 取材料耗用分配单。
     */
    public OrmInput buildMaterialAllocDataSet(PctCostCalcArgs args, Set<Long> calcCostObjectSet, Long startPeriodId, Long periodId){
        // Takes real-posted material allocation entries of the given cost objects with allocation
        // status 2 and a period from startPeriodId to periodId, both ends included.
        QFilter filter = new QFilter("entryentity.costobejctentry", "in", calcCostObjectSet);
        filter.and("period", ">=", startPeriodId);
        filter.and("period", "<=", periodId);
        filter.and("allocstatus", "=", "2");
        filter.and("posttype", "=", "REAL");
        // The trailing literal 'A' fills the ninth column, datatype; the RowMeta below lists the
        // columns in the same order as this select list.
        String selectFields = "entryentity.costobejctentry as costObjectId," +
                "entryentity.elemententry as elementId," +
                "entryentity.subelemententry as subElementId," +
                "entryentity.amount as amount," +
                "entryentity.projectamt as projectamt," +
                "entryentity.projectcny as projectcnyId," +
                "entryentity.exchrate as exchrate," +
                "entryentity.exratetable as exratetableId," +
                "'A'";
        List<Field> fields = new ArrayList<>(10);
        fields.add(new Field("costObjectId", DataType.LongType));
        fields.add(new Field("elementId", DataType.LongType));
        fields.add(new Field("subElementId", DataType.LongType));
        fields.add(new Field("amount", DataType.BigDecimalType));
        fields.add(new Field("projectamt", DataType.BigDecimalType));
        fields.add(new Field("projectcnyId", DataType.LongType));
        fields.add(new Field("exchrate", DataType.BigDecimalType));
        fields.add(new Field("exratetableId", DataType.LongType));
        fields.add(new Field("datatype", DataType.StringType));
        logger.info("【取材料耗用分配单】条件:{}}", filter.toString());
        return new OrmInput(ALGOKEY_PRE + "matAlloc", "pct_matalloc", selectFields, filter.toArray(), new RowMeta(fields.toArray(new Field[0])));
    }

    /**
     * 取成本中心内分配单。
     */
    public OrmInput buildMfgFeeAllocDataSet(PctCostCalcArgs args, Set<Long> calcCostObjectSet, Long startPeriodId, Long periodId){
        // Same period window and status filters as the material allocation, but element and
        // sub-element are read from the header while cost object, amount and currency data come
        // from the entry.
        QFilter filter = new QFilter("entryentity.costobject", "in", calcCostObjectSet);
        filter.and("period", ">=", startPeriodId);
        filter.and("period", "<=", periodId);
        filter.and("allocstatus", "=", "2");
        filter.and("posttype", "=", "REAL");
        String selectFields = "entryentity.costobject as costObjectId," +
                "element as elementId," +
                "subelement as subElementId," +
                "entryentity.allocamt as amount," +
                "entryentity.projectamt as projectamt," +
                "entryentity.projectcny as projectcnyId," +
                "entryentity.exchrate as exchrate," +
                "entryentity.exratetable as exratetableId," +
                "'A'";
        List<Field> fields = new ArrayList<>(10);
        fields.add(new Field("costObjectId", DataType.LongType));
        fields.add(new Field("elementId", DataType.LongType));
        fields.add(new Field("subElementId", DataType.LongType));
        fields.add(new Field("amount", DataType.BigDecimalType));
        fields.add(new Field("projectamt", DataType.BigDecimalType));
        fields.add(new Field("projectcnyId", DataType.LongType));
        fields.add(new Field("exchrate", DataType.BigDecimalType));
        fields.add(new Field("exratetableId", DataType.LongType));
        fields.add(new Field("datatype", DataType.StringType));
        logger.info("【取成本中心内分配单】条件:{}", filter.toString());
        return new OrmInput(ALGOKEY_PRE + "mfgFeeAlloc", "pct_costcenterinalloc", selectFields, filter.toArray(), new RowMeta(fields.toArray(new Field[0])));
    }

    /**
     * 项目费用分配
     */
    public OrmInput buildProjectAllocDataSet(PctCostCalcArgs args, Set<Long> calcCostObjectSet, Long startPeriodId, Long periodId){
        // Unlike the two allocation inputs, this takes only results whose end period equals
        // periodId, not a range, and filters on bill status C instead of allocation status;
        // startPeriodId plays no part.
        QFilter filter = new QFilter("endperiod", "=", periodId);
        filter.and("billstatus", "=", "C");
        filter.and("entryentity.subentryentity.targetcostobject", "in", calcCostObjectSet);
        filter.and("posttype", "=", "REAL");
        // All amount and currency columns come from the target side of each sub-entry, and the
        // rows are tagged B so they can be told apart from the A rows.
        String selectFields = "entryentity.subentryentity.targetcostobject as costObjectId," +
                "entryentity.element as elementId," +
                "entryentity.subelement as subElementId," +
                "entryentity.subentryentity.targetamt as amount," +
                "entryentity.subentryentity.targetprojectamt as projectamt," +
                "entryentity.subentryentity.targetprojectcny as projectcnyId," +
                "entryentity.subentryentity.targetprojectrate as exchrate," +
                "entryentity.subentryentity.targetprjratetable as exratetableId," +
                "'B'";
        List<Field> fields = new ArrayList<>(10);
        fields.add(new Field("costObjectId", DataType.LongType));
        fields.add(new Field("elementId", DataType.LongType));
        fields.add(new Field("subElementId", DataType.LongType));
        fields.add(new Field("amount", DataType.BigDecimalType));
        fields.add(new Field("projectamt", DataType.BigDecimalType));
        fields.add(new Field("projectcnyId", DataType.LongType));
        fields.add(new Field("exchrate", DataType.BigDecimalType));
        fields.add(new Field("exratetableId", DataType.LongType));
        fields.add(new Field("datatype", DataType.StringType));
        logger.info("【项目费用分配】条件:{}}", filter.toString());
        return new OrmInput(ALGOKEY_PRE + "profeetrans", "pct_feetransresult", selectFields, filter.toArray(), new RowMeta(fields.toArray(new Field[0])));
    }


    /**
     * Six-column lookup of the given cost objects; the currency is taken from the calculation
     * policy of each cost object's cost account rather than from the cost object itself.
     */
    public OrmInput buildCostObjectDataSet(PctCostCalcArgs args, Set<Long> costobjectIds){
        QFilter filter = new QFilter("id", "in", costobjectIds);
        List<Field> fields = new ArrayList<>(10);
        fields.add(new Field("costObjectId", DataType.LongType));
        fields.add(new Field("orgId", DataType.LongType));
        fields.add(new Field("costaccountId", DataType.LongType));
        fields.add(new Field("currencyId", DataType.LongType));
        fields.add(new Field("projectId", DataType.LongType));
        fields.add(new Field("wbsId", DataType.LongType));
        return new OrmInput(ALGOKEY_PRE + "costobject", "cad_costobject",
                "id as costObjectId,org as orgId,costaccount as costaccountId,costaccount.calpolicy.currency as currencyId,projectnumber as projectId,wbs as wbsId",
                filter.toArray(), new RowMeta(fields.toArray(new Field[0])));
    }

    /**
     * Reads the uncarried amounts of pct_init bills with status C for the given cost objects.
     * Unlike the other builders, it opens the data through session.fromInput, so it needs a live
     * JobSession.
     */
    public DataSetX buildInitFeeDataSet(JobSession session, PctCostCalcArgs args, Set<Long> calcCostObjectSet){
        QFilter filter = new QFilter("costobject", "in", calcCostObjectSet);
        filter.and("billstatus", "=", "C");
        String selectFields = "costobject as costObjectId," +
                "entryentity.element as elementId," +
                "entryentity.subelement as subElementId," +
                "entryentity.uncarryamount as amount," +
                "entryentity.uncarryprojectamount as projectamt," +
                //汇率为0
                //汇率表为0
                "projectcurrency as projectcnyId";
        List<Field> fields = new ArrayList<>(6);
        fields.add(new Field("costObjectId", DataType.LongType));
        fields.add(new Field("elementId", DataType.LongType));
        fields.add(new Field("subElementId", DataType.LongType));
        fields.add(new Field("amount", DataType.BigDecimalType));
        fields.add(new Field("projectamt", DataType.BigDecimalType));
        fields.add(new Field("projectcnyId", DataType.LongType));
        logger.info("【取项目成本初始化录入金额 pct_init】条件:{}", filter.toString());
        OrmInput input = new OrmInput(ALGOKEY_PRE + "initFee", "pct_init",
                selectFields, filter.toArray(), new RowMeta(fields.toArray(new Field[0])));
        DataSetX initFeeDx = session.fromInput(input);
        // pct_init has no exchange rate columns, so a zero rate, a zero rate table id and type A
        // are appended as constants, giving the same nine columns in the same order as the
        // allocation inputs.
        initFeeDx = initFeeDx.addFields(
                new Field[]{new Field("exchrate", DataType.BigDecimalType), new Field("exratetableId", DataType.LongType), new Field("datatype", DataType.StringType)},
                new Object[]{BigDecimal.ZERO, 0L, "A"});
        return initFeeDx;
    }

}
