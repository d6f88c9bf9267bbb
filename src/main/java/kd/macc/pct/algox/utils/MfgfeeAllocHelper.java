/*
 * Builds Algo DataSets of cost-driver quantities for one org, cost account, period and
 * application, which feed manufacturing-fee allocation. Quantities come from three sources:
 * audited self-defined driver bills, resource-usage bills matched to resource-linked drivers, and
 * complex drivers whose formulas FormulaUtil evaluates. Each entry point combines an
 * org/cost-account filter from GroupCostHelper, a book-date filter from the period and a
 * billstatus/appnum filter. It then unions partial DataSets that share one column order. Hours are
 * queried once per call and reused by the machine, human and actual extractors, and cost-center
 * groups expand to their member centers as of the period end.
 */
package kd.macc.pct.algox.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.CostDriverIdConstant;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadUtils;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.pct.common.constants.CommonConstant;

/**
 * Instances hold no fields, so callers may create one per use. The only shared state is the static
 * logger and the integer pattern.
 */
public class MfgfeeAllocHelper {
    private static final Log logger = LogFactory.getLog(MfgfeeAllocHelper.class);
    /**
     * Matches digits only, and the star also matches an empty string, which isInteger rules out by
     * rejecting blank input first. It is used to pick the numeric tokens of a formula as driver
     * ids.
     */
    private static final Pattern PATTERN_INTEGER = Pattern.compile("[0-9]*");

    public MfgfeeAllocHelper() {
    }

    /**
     * Returns quantities at cost-object level: self-defined driver rows, hour rows for the three
     * hour driver ids, and resource-usage rows for resource-linked drivers among costDriverIds.
     * Every partial set ends in value, billtypenum, unit, so the positional unions line up.
     */
    public DataSet getCostObjectStdData(Long orgId, Long costAccountId, Long periodId, String appNum, Set<Long> costDriverIds, Tuple2<Boolean, String> groupCostaccountType) {
        QFilter orgDiyFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, "sca_diycostdriver", groupCostaccountType.t1, groupCostaccountType.t2);
        // An unknown period makes this filter match nothing. The hour and resource queries then
        // return empty, while self-defined rows, which are filtered by effective date instead,
        // still come back.
        QFilter bookDateFilter = this.getBookDateFilter(periodId);
        // Only audited bills (billstatus C) of the given application are read from the usage
        // entity.
        QFilter basefilter = new QFilter("billstatus", "=", "C");
        basefilter.and("appnum", "=", appNum);
        // The self-defined rows are loaded before the empty check because they form the whole
        // result when no driver ids are given.
        DataSet diyCostDriverDs = this.getDiyCostDriverOnCostobject(orgId, costAccountId, periodId, appNum, costDriverIds, groupCostaccountType);
        // With no driver ids, only the self-defined rows come back. They get a constant unit field
        // of 0 so their layout matches the full result.
        if (CadEmptyUtils.isEmpty(costDriverIds)) {
            return diyCostDriverDs.addField("0", "unit");
        } else {
            DataSet humanAndMachineHour = null;
            DataSet machineHour = null;
            DataSet humanHour = null;
            DataSet actualHour = null;

            // Each of the three literal ids routes to one hour extractor. The shared hour DataSet
            // is loaded on the first of them and reused by the others, so at most one usage query
            // runs whatever the iteration order of the set. Any other id falls through to default
            // and adds nothing here.
            for (Long costDriverId : costDriverIds) {
                switch(String.valueOf(costDriverId)) {
                    case "2427018616748108800":
                        if (humanAndMachineHour == null) {
                            humanAndMachineHour = this.getAllHourOnCostObject(orgDiyFilter, bookDateFilter, basefilter);
                        }

                        machineHour = this.getMachineHourOnCostObject(humanAndMachineHour, CommonConstant.MACHINE_HOUR_PCT);
                        break;
                    case "2427018949012605952":
                        if (humanAndMachineHour == null) {
                            humanAndMachineHour = this.getAllHourOnCostObject(orgDiyFilter, bookDateFilter, basefilter);
                        }

                        humanHour = this.getHumanHourOnCostObject(humanAndMachineHour, CommonConstant.HUMAN_HOUR_PCT);
                        break;
                    case "2427019086694706176":
                        if (humanAndMachineHour == null) {
                            humanAndMachineHour = this.getAllHourOnCostObject(orgDiyFilter, bookDateFilter, basefilter);
                        }

                        actualHour = this.getActualHourOnCostObject(humanAndMachineHour, CommonConstant.ACTUAL_HOUR_PCT);
                        break;
                    default:
                        break;
                }
            }

            // Collects only the hour sets that were built; addDataSet skips the nulls left by hour
            // ids absent from the set.
            List<DataSet> unionList = new ArrayList(20);

            // Resource-linked drivers are read from the same usage bills, but through each
            // driver's resource or resource-type match rather than through fixed resource types.
            DataSet resource = getCOResourceUse(appNum, orgDiyFilter, bookDateFilter, basefilter, costDriverIds, costAccountId, periodId);

            this.addDataSet(unionList, machineHour);
            this.addDataSet(unionList, humanHour);
            this.addDataSet(unionList, actualHour);
            DataSet resultAllDs;
            // When no hour driver was requested the list is empty, so union is called only when
            // there is something to add.
            if (CadEmptyUtils.isEmpty(unionList)) {
                resultAllDs = diyCostDriverDs.addField("0", "unit");
            } else {
                resultAllDs = diyCostDriverDs.union(unionList.toArray(new DataSet[0])).addField("0", "unit");
            }
            // The resource rows are appended after addField because getCOResourceUse already ends
            // with its own unit column of 0. This gives both sides the same columns in the same
            // order.
            resultAllDs = DataSetUtils.union(resultAllDs, resource);
            return resultAllDs;
        }
    }

    /**
     * Cost-center level counterpart of getCostObjectStdData. The same hour extractors run with an
     * org filter built for pct_resourceuse, and each hour set is then collapsed over cost objects.
     * Self-defined bills are not read here.
     */
    public DataSet getStdValueNotDiy(Long orgId, Long costAccountId, Long periodId, String appNum, Set<Long> costDriverIds, Tuple2<Boolean, String> groupCostaccountType) {
        QFilter orgDiyFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, "pct_resourceuse", groupCostaccountType.t1, groupCostaccountType.t2);
        QFilter bookDateFilter = this.getBookDateFilter(periodId);
        QFilter basefilter = new QFilter("billstatus", "=", "C");
        basefilter.and("appnum", "=", appNum);
        DataSet humanAndMachineHour = null;
        DataSet machineHour = null;
        DataSet humanHour = null;
        DataSet actualHour = null;

        for (Long costDriverId : costDriverIds) {
            switch(String.valueOf(costDriverId)) {
                case "2427018616748108800":
                    if (humanAndMachineHour == null) {
                        humanAndMachineHour = this.getAllHourOnCostObject(orgDiyFilter, bookDateFilter, basefilter);
                    }

                    machineHour = this.getMachineHourOnCostObject(humanAndMachineHour, CommonConstant.MACHINE_HOUR_PCT);
                    // Summing without costobject in the key merges all cost objects of one bill,
                    // center and project into a single row with costobject 0. For example, values
                    // 3 and 5 on two cost objects of the same bill become one row of 8.
                    machineHour = machineHour.executeSql("select costdriver,id,billno,org,manuorg,costcenter,0L costobject,project,sum(value) value,billtypenum group by costdriver,id,billno,org,manuorg,costcenter,project,billtypenum");
                    break;
                case "2427018949012605952":
                    if (humanAndMachineHour == null) {
                        humanAndMachineHour = this.getAllHourOnCostObject(orgDiyFilter, bookDateFilter, basefilter);
                    }

                    humanHour = this.getHumanHourOnCostObject(humanAndMachineHour, CommonConstant.HUMAN_HOUR_PCT);
                    humanHour = humanHour.executeSql("select costdriver,id,billno,org,manuorg,costcenter,0L costobject,project,sum(value) value,billtypenum group by costdriver,id,billno,org,manuorg,costcenter,project,billtypenum");
                    break;
                case "2427019086694706176":
                    if (humanAndMachineHour == null) {
                        humanAndMachineHour = this.getAllHourOnCostObject(orgDiyFilter, bookDateFilter, basefilter);
                    }

                    actualHour = this.getActualHourOnCostObject(humanAndMachineHour, CommonConstant.ACTUAL_HOUR_PCT);
                    actualHour = actualHour.executeSql("select costdriver,id,billno,org,manuorg,costcenter,0L costobject,project,sum(value) value,billtypenum group by costdriver,id,billno,org,manuorg,costcenter,project,billtypenum");
                    break;
                default:
                    break;
            }
        }

        DataSet resource = getCOResourceUse(appNum, orgDiyFilter, bookDateFilter, basefilter, costDriverIds, costAccountId, periodId);
        // Drops the trailing unit column of the resource rows and fixes billtypenum, so a single
        // addField after the union adds unit to every row in the same position.
        resource = resource.select("costdriver,id,billno,org,manuorg,costcenter,costobject,project,value,'sca_resourceuse' as billtypenum");
        List<DataSet> unionList = new ArrayList(20);
        this.addDataSet(unionList, machineHour);
        this.addDataSet(unionList, humanHour);
        this.addDataSet(unionList, actualHour);
        DataSet resultAllDs;
        // Without hour drivers, the resource rows alone form the result.
        if (CadEmptyUtils.isEmpty(unionList)) {
            resultAllDs = resource.addField("0", "unit");
        } else {
            resultAllDs = resource.union(unionList.toArray(new DataSet[0])).addField("0", "unit");
        }

        return resultAllDs;
    }

    /**
     * Evaluates each requested complex driver and returns rows tagged with that driver's id.
     * Depending on allocClass, the rows are at cost-center level (with benefcostcenter) or at
     * cost-object level (with costobject and project). Returns null when no driver yields data, so
     * callers must check for it. A KDBizException while completing any formula aborts the whole
     * call.
     */
    public DataSet getComplexValueDiy(Long orgId, Long costAccountId, Long periodId, String appId, List<Long> costDriverIds, String allocClass, boolean enableMulFactory, Tuple2<Boolean, String> groupCostaccountType) throws KDBizException {
        // Only drivers in costDriverIds that are audited, belong to appId and are flagged complex
        // are evaluated; other ids in the list are ignored here.
        List<QFilter> filters = new ArrayList(10);
        QFilter idFilter = new QFilter("id", "in", costDriverIds);
        QFilter baseFilter = new QFilter("status", "=", 'C');
        baseFilter.and("appnum", "=", appId);
        filters.add(idFilter);
        filters.add(baseFilter);
        filters.add(new QFilter("iscomplexcd", "=", Boolean.TRUE));
        String algoKey = "MfgfeeAllocHelper#getComplexValueDiy";
        DataSet costCenterComplexDriverDs = QueryServiceHelper.queryDataSet(algoKey, "cad_costdriver", "id,formula,number,name,allocclass,processsettings", filters.toArray(new QFilter[0]), (String)null);
        DataSet complexDriverDs = null;

        // Each driver row is handled on its own, and its result, if any, is unioned onto
        // complexDriverDs.
        for (Row row : costCenterComplexDriverDs) {
            String formula = row.getString("formula");
            String currentNumber = row.getString("number");
            String currentName = row.getString("name");
            long complexDriverId = row.getLong("id");

            try {
                formula = FormulaUtil.getCompleteFormula(formula, currentNumber, currentName, complexDriverId);
            } catch (KDBizException e) {
                logger.error("getCompleteFormula error, formula is:{}", formula);
                throw e;
            }

            logger.info("formula is:{}", formula);
            // The completed formula is split into tokens. An empty token list leaves opResultDs
            // null, and this driver then contributes no rows.
            List<String> suffixList = FormulaUtil.analyticFormula(formula);
            DataSet opResultDs = null;
            if (!CadEmptyUtils.isEmpty(suffixList)) {
                logger.info("suffixList is:{}", suffixList.toString());
                long start = System.currentTimeMillis();
                // Any allocClass other than COSTCENTER or COSTOBJECT also leaves opResultDs null.
                if (allocClass.equals("COSTCENTER")) {
                    Set<Long> costDriverIdSet = new HashSet(16);

                    // Only all-digit tokens are taken as referenced driver ids; operators and
                    // other tokens are skipped. For the tokens 101, 102 and + the set is {101,
                    // 102}.
                    for (String suffix : suffixList) {
                        if (isInteger(suffix)) {
                            costDriverIdSet.add(Long.parseLong(suffix));
                        }
                    }

                    QFilter qFilter = new QFilter("id", "in", costDriverIdSet);
                    qFilter.and("allocclass", "=", "COSTOBJECT");
                    // A cost-center driver whose formula references any cost-object driver is not
                    // evaluated, and adds no rows.
                    boolean isExistCostObject = QueryServiceHelper.exists("cad_costdriver", qFilter.toArray());
                    if (!isExistCostObject) {
                        opResultDs = FormulaUtil.doCalculateOnCostCenter(suffixList, orgId, costAccountId, periodId, appId, enableMulFactory, groupCostaccountType);
                        if (opResultDs != null) {
                            // The driver id is inlined as a literal column. With multi-factory
                            // off, every row gets manuorg 0, so nothing downstream splits by
                            // manufacturing org.
                            if (enableMulFactory) {
                                opResultDs = opResultDs.executeSql("select " + complexDriverId + " as costdriver,org,manuorg,costcenter,benefcostcenter,value");
                            } else {
                                opResultDs = opResultDs.executeSql("select " + complexDriverId + " as costdriver,org,0 as manuorg,costcenter,benefcostcenter,value");
                            }
                        }
                    }
                } else if (allocClass.equals("COSTOBJECT")) {
                    // Cost-object drivers are evaluated whatever class the referenced drivers
                    // have, and the output keeps costobject and project.
                    opResultDs = FormulaUtil.doCalculateOnCostObject(complexDriverId, suffixList, orgId, costAccountId, periodId, appId, enableMulFactory, groupCostaccountType);
                    if (opResultDs != null) {
                        if (enableMulFactory) {
                            opResultDs = opResultDs.executeSql("select " + complexDriverId + " as costdriver,org,manuorg,costcenter,costobject,project,value");
                        } else {
                            opResultDs = opResultDs.executeSql("select " + complexDriverId + " as costdriver,org,0 as manuorg,costcenter,costobject,project,value");
                        }
                    }
                }

                // Elapsed time per driver is logged only when its token list was non-empty.
                logger.info(String.format("复合成本动因:%s 计算耗时:%s 毫秒", complexDriverId, System.currentTimeMillis() - start));
            }

            // The first non-null result seeds the union and null results are skipped, so a driver
            // with no data does not block later ones.
            if (complexDriverDs == null) {
                complexDriverDs = opResultDs;
            } else if (opResultDs != null) {
                complexDriverDs = complexDriverDs.union(opResultDs);
            }
        }

        return complexDriverDs;
    }

    /**
     * Returns cost-center level values of complex drivers, summed to org, manuorg and costcenter
     * whatever class the referenced drivers have. Like getComplexValueDiy, it returns null when no
     * driver yields data and propagates formula completion errors.
     */
    public DataSet getComplexValueNotDiy(Long orgId, Long costAccountId, Long periodId, String appId, List<Long> costDriverIds, boolean enableMulFactory, Tuple2<Boolean, String> groupCostaccountType) throws KDBizException {
        List<QFilter> filters = new ArrayList(10);
        QFilter idFilter = new QFilter("id", "in", costDriverIds);
        QFilter baseFilter = new QFilter("status", "=", 'C');
        baseFilter.and("appnum", "=", appId);
        filters.add(idFilter);
        filters.add(baseFilter);
        filters.add(new QFilter("iscomplexcd", "=", Boolean.TRUE));
        String algoKey = "MfgfeeAllocHelper#getComplexValueNotDiy";
        DataSet costCenterComplexDriverDs = QueryServiceHelper.queryDataSet(algoKey, "cad_costdriver", "id,formula,number,name,costtype", filters.toArray(new QFilter[0]), (String)null);
        DataSet complexDriverDs = null;

        for (Row row : costCenterComplexDriverDs) {
            String formula = row.getString("formula");
            String currentNumber = row.getString("number");
            String currentName = row.getString("name");
            long complexDriverId = row.getLong("id");

            try {
                formula = FormulaUtil.getCompleteFormula(formula, currentNumber, currentName, complexDriverId);
            } catch (KDBizException e) {
                logger.error("getCompleteFormula error, formula is:{}", formula);
                throw e;
            }

            Map<String, Object> paramMap = new HashMap();
            // This check is a substring match of the standard-cost driver id against the completed
            // formula text. When it matches, the driver's costtype is passed on as
            // simulCostTypeId.
            if (formula.contains(String.valueOf(CostDriverIdConstant.STANDARD_COST_ACA))) {
                paramMap.put("simulCostTypeId", row.getLong("costtype"));
            }

            logger.info("formula is:{}", formula);
            List<String> suffixList = FormulaUtil.analyticFormula(formula);
            DataSet opResultDs = null;
            if (!CadEmptyUtils.isEmpty(suffixList)) {
                logger.info("suffixList is:{}", suffixList.toString());
                long start = System.currentTimeMillis();

                Set<Long> costDriverIdSet = new HashSet(16);
                for (String suffix : suffixList) {
                    if (isInteger(suffix)) {
                        costDriverIdSet.add(Long.parseLong(suffix));
                    }
                }

                // Chooses the route. If any referenced driver is at cost-object level, the formula
                // is evaluated per cost object in the else branch; otherwise it may be evaluated
                // from resource usage.
                QFilter driverFilter = new QFilter("id", "in", costDriverIdSet);
                QFilter qFilter = new QFilter("allocclass", "=", "COSTOBJECT");
                boolean isExistCostObject = QueryServiceHelper.exists("cad_costdriver", new QFilter[]{driverFilter, qFilter});
                if (!isExistCostObject) {
                    // Reads islinkresource for every referenced driver id.
                    DynamicObjectCollection drivers = QueryServiceHelper.query("cad_costdriver", "id, islinkresource", driverFilter.toArray());
                    // Starts true, so the resource route is taken both when the query returns no
                    // referenced drivers and when every one is resource-linked. A single driver
                    // without islinkresource leaves opResultDs null.
                    boolean isAllLinkresource = true;

                    for (DynamicObject driverObject : drivers) {
                        if (!driverObject.getBoolean("islinkresource")) {
                            isAllLinkresource = false;
                            break;
                        }
                    }

                    if (isAllLinkresource) {
                        new MfgfeeAllocHelper();
                        QFilter orgFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, "cad_resourceout", groupCostaccountType.t1, groupCostaccountType.t2);
                        QFilter billFilter = new QFilter("billstatus", "=", "C");
                        billFilter.and("appnum", "=", appId);
                        QFilter bookDateFilter = this.getBookDateFilter(periodId);
                        // Loads usage rows for the referenced drivers only, because
                        // getCOResourceUse filters on costDriverIdSet whenever it is not empty.
                        DataSet costObjectResourceUse = getCOResourceUse(appId, orgFilter, bookDateFilter, billFilter, costDriverIdSet, costAccountId, periodId);
                        // The first query sums duplicate entries per driver, bill, center, cost
                        // object and project. The second adds benefcostcenter equal to costcenter
                        // and a billtypenum column, which is the shape handed to
                        // startCostObjectCalculate.
                        costObjectResourceUse = costObjectResourceUse.executeSql("select costdriver,id,billno,org,manuorg,costcenter,costobject,project,sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,costobject,project");
                        costObjectResourceUse = costObjectResourceUse.executeSql("select costdriver,id,billno,org,manuorg,costcenter,costcenter as benefcostcenter,costobject,project,value,'sca_resourceuse' as billtypenum");
                        // The calculation receives the token list, empty material and
                        // material-group lists and the context ids; costObjectId carries the
                        // referenced driver ids.
                        paramMap.put("exp", suffixList);
                        paramMap.put("material", new ArrayList());
                        paramMap.put("materialGroup", new ArrayList());
                        paramMap.put("orgId", orgId);
                        paramMap.put("costAccountId", costAccountId);
                        paramMap.put("periodId", periodId);
                        paramMap.put("appId", appId);
                        paramMap.put("enableMulFactory", enableMulFactory);
                        paramMap.put("costObjectId", costDriverIdSet);
                        paramMap.put("isDisableAllocCalcReport", false);
                        // With no usage rows there is no calculation, and the driver adds nothing.
                        if (costObjectResourceUse != null && !costObjectResourceUse.isEmpty()) {
                            opResultDs = FormulaUtil.startCostObjectCalculate(paramMap, costObjectResourceUse);
                            if (opResultDs != null) {
                                if (enableMulFactory) {
                                    // Grouping drops cost objects: for example, rows of 4 and 6
                                    // for the same org, manuorg and center become one row of 10.
                                    // Without multi-factory the key is only org and costcenter, so
                                    // rows from different manufacturing orgs merge under manuorg
                                    // 0.
                                    opResultDs = opResultDs.executeSql("select " + complexDriverId + " as costdriver,org,manuorg,costcenter,sum(value) as value group by org,manuorg,costcenter");
                                } else {
                                    opResultDs = opResultDs.executeSql("select " + complexDriverId + " as costdriver,org,0 as manuorg,costcenter,sum(value) as value group by org,costcenter");
                                }
                            }
                        }
                    }
                } else {
                    // Referencing a cost-object driver forces the per-cost-object calculation,
                    // whose rows are then summed the same way as on the resource route.
                    opResultDs = FormulaUtil.doCalculateOnCostObject(complexDriverId, suffixList, orgId, costAccountId, periodId, appId, enableMulFactory, groupCostaccountType);
                    if (opResultDs != null) {
                        if (enableMulFactory) {
                            opResultDs = opResultDs.executeSql("select " + complexDriverId + " as costdriver,org,manuorg,costcenter,sum(value) as value group by org,manuorg,costcenter");
                        } else {
                            opResultDs = opResultDs.executeSql("select " + complexDriverId + " as costdriver,org,0 as manuorg,costcenter,sum(value) as value group by org,costcenter");
                        }
                    }
                }

                logger.info(String.format("getComplexValueNotDiy复合成本动因:%s 计算耗时:%s 毫秒", complexDriverId, System.currentTimeMillis() - start));
            }

            if (complexDriverDs == null) {
                complexDriverDs = opResultDs;
            } else if (complexDriverDs != null && opResultDs != null) {
                complexDriverDs = complexDriverDs.union(opResultDs);
            }
        }

        return complexDriverDs;
    }

    /**
     * Returns self-defined driver quantities at cost-object level for non-complex,
     * non-resource-linked drivers in costDriverIds whose bill is in force at the period end. A row
     * names a cost center, a cost-center group, or neither. Group rows are expanded to their
     * member centers, and a center named directly for a driver suppresses that driver's group row
     * for the same center.
     */
    public DataSet getDiyCostDriverOnCostobject(Long orgId, Long costAccountId, Long periodId, String appNum, Set<Long> costDriverIds, Tuple2<Boolean, String> groupCostaccountType) {
        QFilter orgDiyFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, "sca_diycostdriver", groupCostaccountType.t1, groupCostaccountType.t2);
        List<QFilter> filters = new ArrayList(10);
        String algoKey = "MfgfeeAllocHelper stdValueDiy()";
        filters.add(orgDiyFilter);
        filters.add(new QFilter("appnum", "=", appNum));
        filters.add(new QFilter("costdriver.allocclass", "=", "COSTOBJECT"));
        filters.add(new QFilter("costdriver.iscomplexcd", "=", Boolean.FALSE));
        filters.add(new QFilter("costdriver", "in", costDriverIds));
        // Bills with effectperiod 0 are excluded. Effective dates are checked against the period
        // end date, not against a book date.
        filters.add(new QFilter("effectperiod", "!=", 0L));
        filters.add(this.getEffectDateFilter(periodId));
        filters.add(new QFilter("costdriver.islinkresource", "=", Boolean.FALSE));
        DataSet allDiyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, "sca_diycostdriver", "id,billno,costdriver,org,manuorg,costcenter,costcentergroup,entryentity.costobject as costobject,entryentity.costobject.projectnumber as project,entryentity.entryqty value", filters.toArray(new QFilter[0]), (String)null);
        // The three filters split the rows without overlap: a center is set, only a group is set,
        // or neither is set.
        DataSet centerDiyCostDriverDs = allDiyCostDriverDs.filter("costcenter != 0");
        DataSet noCenterDs = allDiyCostDriverDs.filter("costcenter == 0 and costcentergroup == 0");
        // costcenter is dropped so the inner join can supply it from the group members. Groups
        // with no member in force produce no rows.
        DataSet groupDiyCostDriverDs = allDiyCostDriverDs.filter("costcenter == 0 and costcentergroup != 0").removeFields(new String[]{"costcenter"});
        DataSet costCenterGroupDs = getCostCenterGroupDs(orgId, periodId);
        // The inner join turns one group row into one row per member center, keeping the original
        // fields and adding costcenter.
        groupDiyCostDriverDs = groupDiyCostDriverDs.join(costCenterGroupDs, JoinType.INNER).on("costcentergroup", "id").select(groupDiyCostDriverDs.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        Map<Long, Set<Long>> driverCenterMap = new HashMap(16);
        // Iterating a copy leaves centerDiyCostDriverDs usable for the unions below. The map
        // holds, per driver, the centers that have a row of their own.
        centerDiyCostDriverDs.copy().forEach((s) -> {
            driverCenterMap.computeIfAbsent(s.getLong("costdriver"), (p) -> {
                return new HashSet();
            }).add(s.getLong("costcenter"));
        });
        DataSet allFilterGroupDiyCostDriverDs;
        if (!CadEmptyUtils.isEmpty(driverCenterMap)) {
            allFilterGroupDiyCostDriverDs = null;

            for (Map.Entry<Long, Set<Long>> driverCenterEntry : driverCenterMap.entrySet()) {
                // For a driver that has direct rows, keeps only the group rows for centers it does
                // not already cover. For example, if driver 7 has a direct row for center 100 and
                // a group covering 100 and 200, only the group row for 200 survives.
                DataSet filterGroupDiyCostDriverDs = groupDiyCostDriverDs.filter("costdriver = " + driverCenterEntry.getKey() + " and costcenter not in " + CadUtils.setToSql((Set)driverCenterEntry.getValue()));
                if (allFilterGroupDiyCostDriverDs == null) {
                    allFilterGroupDiyCostDriverDs = filterGroupDiyCostDriverDs;
                } else {
                    allFilterGroupDiyCostDriverDs = DataSetUtils.union(allFilterGroupDiyCostDriverDs, filterGroupDiyCostDriverDs);
                }
            }

            // Group rows of drivers with no direct row at all are kept whole.
            DataSet pureGroupDs = groupDiyCostDriverDs.filter("costdriver not in " + CadUtils.setToSql(driverCenterMap.keySet()));
            allFilterGroupDiyCostDriverDs = DataSetUtils.union(allFilterGroupDiyCostDriverDs, pureGroupDs);
            if (allFilterGroupDiyCostDriverDs != null) {
                allFilterGroupDiyCostDriverDs = DataSetUtils.union(centerDiyCostDriverDs, allFilterGroupDiyCostDriverDs);
            } else {
                allFilterGroupDiyCostDriverDs = centerDiyCostDriverDs;
            }
        } else {
            // With no direct rows there is nothing to override, so every group row is kept.
            allFilterGroupDiyCostDriverDs = DataSetUtils.union(centerDiyCostDriverDs, groupDiyCostDriverDs);
        }

        allFilterGroupDiyCostDriverDs = DataSetUtils.union(allFilterGroupDiyCostDriverDs, noCenterDs);
        // Sums value per driver, bill, center, cost object and project, which merges entries of
        // one bill that share those keys. The rows are then tagged as self-defined bills.
        allFilterGroupDiyCostDriverDs = allFilterGroupDiyCostDriverDs.executeSql("select costdriver,id,billno,org,manuorg,costcenter,costobject,project,sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,costobject,project").addField("'sca_diycostdriver'", "billtypenum");
        return allFilterGroupDiyCostDriverDs;
    }

    /**
     * Loads every usage entry matching the three filters and normalises its hours. It then
     * attaches the resource's item class type as resType, which is the column the machine and
     * human extractors filter on.
     */
    public DataSet getAllHourOnCostObject(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter) {
        List<QFilter> filters = new ArrayList(10);
        String algoKey = "MfgfeeAllocHelper.getAllHourOnCostObject";
        filters.add(orgfilter);
        filters.add(bookDateFilter);
        filters.add(basefilter);
        DataSet allHour = QueryServiceHelper.queryDataSet(algoKey, "pct_resourceuse", "id,billno,resource,org,manuorg,costcenter,entryentity.costobject costobject,entryentity.workhour workhour,entryentity.facthour value,entryentity.costobject.projectnumber as project", filters.toArray(new QFilter[0]), (String)null);
        // Rescales value by the workhour code: code 10 multiplies by 60, code 8 divides by 60, and
        // any other code leaves the value unchanged. For example, 2.5 under code 10 becomes 150,
        // and 120 under code 8 becomes 2.
        allHour = allHour.select("id,billno,resource,org,manuorg,costcenter,costobject,workhour,case when workhour=10 then value*60 when workhour=8 then value/60 else value end value,project");
        QFilter status = new QFilter("status", "=", "C");
        // Taking only entry seq 1 of audited resources gives one resType per resource, so the join
        // does not duplicate usage rows. The inner join drops usage of resources that have no such
        // entry.
        QFilter seq = new QFilter("resourcesentryentity.seq", "=", 1);
        DataSet resourceDataSet = QueryServiceHelper.queryDataSet(algoKey, "mpdm_resources", "id,resourcesentryentity.itemclasstype AS resType", new QFilter[]{status, seq}, (String)null);
        allHour = allHour.join(resourceDataSet, JoinType.INNER).on("resource", "id").select(allHour.getRowMeta().getFieldNames(), new String[]{"resType"}).finish();
        // Every hour row is tagged as a usage bill so it can be unioned with the self-defined
        // rows.
        allHour = allHour.addField("'sca_resourceuse'", "billtypenum");
        return allHour;
    }

    /**
     * Sums the hours of the four equipment-like resource types per bill, org, manuorg, center,
     * cost object and project. It then stamps the given driver id and the usage bill type.
     */
    public DataSet getMachineHourOnCostObject(DataSet humanAndMachineHour, Long costdriverid) {
        DataSet machineHour = humanAndMachineHour.filter("resType in ('mpdm_equipment','mpdm_toolsresource','mpdm_toolequip','mpdm_mould')");
        machineHour = machineHour.groupBy(new String[]{"id", "billno", "org", "manuorg", "costcenter", "costobject", "project"}).sum("value").finish();
        // The driver id is concatenated into the select as a literal, so every output row carries
        // it.
        machineHour = machineHour.select(costdriverid + " costdriver,id,billno,org,manuorg,costcenter,costobject,project,value,'sca_resourceuse' as billtypenum");
        return machineHour;
    }

    /**
     * Works like the machine extractor, but keeps only mpdm_manuperson rows.
     */
    public DataSet getHumanHourOnCostObject(DataSet humanAndMachineHour, Long costdriverid) {
        DataSet humanHour = humanAndMachineHour.filter("resType = 'mpdm_manuperson'");
        humanHour = humanHour.groupBy(new String[]{"id", "billno", "org", "manuorg", "costcenter", "costobject", "project"}).sum("value").finish();
        humanHour = humanHour.select(costdriverid + " costdriver,id,billno,org,manuorg,costcenter,costobject,project,value,'sca_resourceuse' as billtypenum");
        return humanHour;
    }

    /**
     * Applies no type filter, so every resource type counts. For one key with 2 equipment hours
     * and 3 person hours this yields 5, the sum of what the other two extractors give for that
     * key.
     */
    public DataSet getActualHourOnCostObject(DataSet humanAndMachineHour, Long costdriverid) {
        DataSet actualHour = humanAndMachineHour.groupBy(new String[]{"id", "billno", "org", "manuorg", "costcenter", "costobject", "project"}).sum("value").finish();
        actualHour = actualHour.select(costdriverid + " costdriver,id,billno,org,manuorg,costcenter,costobject,project,value,'sca_resourceuse' as billtypenum");
        return actualHour;
    }

    /**
     * Uses half-open validity: a bill counts when effectdate is on or before the period end and
     * expdate is after it. A bill expiring exactly on the end date is excluded.
     */
    private QFilter getEffectDateFilter(Long periodId) {
        Date date = getEndDateByPeriod(periodId);
        QFilter dateFilter = new QFilter("effectdate", "<=", date);
        dateFilter.and("expdate", ">", date);
        return dateFilter;
    }

    /**
     * An unknown period falls back to the current time rather than failing.
     */
    private static Date getEndDateByPeriod(Long periodId) {
        QFilter qFilter = new QFilter("id", "=", periodId);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,enddate", qFilter.toArray());
        return period == null ? new Date() : period.getDate("enddate");
    }

    private QFilter getDatefilter(Long periodId) {
        QFilter idfilter = new QFilter("id", "=", periodId);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", idfilter.toArray());
        if (period == null) {
            return new QFilter("bizdate", ">=", new Date());
        } else {
            QFilter datefilter = new QFilter("bizdate", ">=", period.getDate("begindate"));
            datefilter.and("bizdate", "<=", period.getDate("enddate"));
            return datefilter;
        }
    }

    /**
     * Builds an inclusive bookdate range from the period's begin date to its end date. An unknown
     * period yields 1!=1, which matches nothing, so every query using this filter returns empty.
     */
    public QFilter getBookDateFilter(Long periodId) {
        QFilter idfilter = new QFilter("id", "=", periodId);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", idfilter.toArray());
        if (period == null) {
            return QFilter.of("1!=1");
        } else {
            QFilter datefilter = new QFilter("bookdate", ">=", period.getDate("begindate"));
            datefilter.and("bookdate", "<=", period.getDate("enddate"));
            return datefilter;
        }
    }

    /**
     * Returns the member centers of audited, enabled cost-center groups of orgId that are in force
     * at the end of the period's last day, one row per group and member. A null or unknown period
     * falls back to the current time.
     */
    public static DataSet getCostCenterGroupDs(Long orgId, Long periodId) {
        String algoKey = "MfgfeeAllocHelper.getCostCenterGroupDs";
        Date date = new Date();
        if (!CadEmptyUtils.isEmpty(periodId)) {
            Map<Long, Date> periodEndDate = PeriodHelper.getEndDateByPeriod(Collections.singleton(periodId));
            if (periodEndDate != null) {
                Date endDate = periodEndDate.get(periodId);
                if (endDate != null) {
                    date = DateUtils.getDayEndTime(endDate);
                }
            }
        }

        QFilter dateFilter = new QFilter("effectdate", "<=", date);
        dateFilter.and("expdate", ">", date);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter statusFilter = new QFilter("status", "=", "C");
        statusFilter.and("enable", "=", true);
        DataSet costCenterGroup = QueryServiceHelper.queryDataSet(algoKey, "cad_costcentergroup", "id,entryentity.costcenter costcenter", new QFilter[]{orgFilter, dateFilter, statusFilter}, (String)null);
        return costCenterGroup;
    }

    /**
     * Returns quantities of resource-linked, non-complex drivers in appNum from usage bills, at
     * cost-object level, restricted to costDriverIds when that set is not empty. A driver matches
     * resources either directly or through resource-type codes. Both routes are joined to the
     * usage rows, rescaled like getAllHourOnCostObject and summed per driver, bill, center, cost
     * object and project; the output ends with billtypenum and unit.
     */
    public static DataSet getCOResourceUse(String appNum, QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter, Set<Long> costDriverIds, Long costaccountId, Long periodId) {
        List<QFilter> filters = new ArrayList();
        String algoKey = "macc.cad.MfgfeeAllocHelper.getCOResourceUse";
        filters.add(new QFilter("appnum", "=", appNum));
        filters.add(new QFilter("islinkresource", "=", true));
        filters.add(new QFilter("iscomplexcd", "=", false));
        if (!CadEmptyUtils.isEmpty(costDriverIds)) {
            filters.add(new QFilter("id", "in", costDriverIds));
        }

        // resource.fbasedataid reads the ids held in each driver's resource field; matchpattern
        // then decides which of the two routes a driver takes.
        DataSet resourceDriver = QueryServiceHelper.queryDataSet(algoKey, "cad_costdriver", "id,matchpattern,resource.fbasedataid resource,resourcetype,matchreport", filters.toArray(new QFilter[0]), (String)null);
        DataSet resource = resourceDriver.filter("matchpattern = 'resource'").select("id,resource,matchreport");
        DataSet resourcetype = resourceDriver.filter("matchpattern = 'resourcetype'").select("id,resource,resourcetype,matchreport");
        List<Object[]> datasetlist = new ArrayList(10);
        RowMeta rowMeta = resourcetype.getRowMeta();
        Field[] fields = rowMeta.getFields();

        // one row per resource type listed in the comma-separated field
        for (Row row : resourcetype) {
            String resourceTypes = row.getString("resourcetype");
            // The resourcetype field holds codes separated by commas; for example, A,E yields two
            // rows that differ only in that column. Empty pieces, such as the middle of A,,B, are
            // skipped.
            String[] split = resourceTypes.split(",");

            for (String str : split) {
                if (!CadEmptyUtils.isEmpty(str)) {
                    // Copies every field by position so the new row matches rowMeta, then
                    // overwrites only resourcetype.
                    Object[] rowData = new Object[fields.length];

                    for(int i = 0; i < fields.length; ++i) {
                        Object val = row.get(i);
                        rowData[i] = val;
                    }

                    rowData[rowMeta.getFieldIndex("resourcetype")] = str;
                    datasetlist.add(rowData);
                }
            }
        }

        // Maps codes A to E onto item class type names; a code outside that range maps to no type.
        resourcetype = Algo.create("resourcetype").createDataSet(datasetlist.iterator(), rowMeta).select("id,resource,case when resourcetype='A' then 'mpdm_equipment' when resourcetype='B' then 'mpdm_toolsresource' when resourcetype='C' then 'mpdm_toolequip' when resourcetype='D' then 'mpdm_mould' when resourcetype='E' then 'mpdm_manuperson' end resourcetype,matchreport");
        DataSet resoureAndType = QueryServiceHelper.queryDataSet("mm", "mpdm_resources", "id as resourceid,resourcesentryentity.itemclasstype resourcetype", (QFilter[])null, (String)null);
        // Finds every resource whose item class type equals the mapped type.
        resourcetype = resourcetype.join(resoureAndType, JoinType.INNER).on("resourcetype", "resourcetype").select(resourcetype.getRowMeta().getFieldNames(), new String[]{"resourceid"}).finish();
        // groupBy with no aggregate acts as a distinct on driver, resource and match report.
        // resourceid is renamed to resource so both match routes share one layout.
        resourcetype = resourcetype.groupBy(new String[]{"id", "resourceid", "matchreport"}).finish().select("id,resourceid resource,matchreport");
        filters.clear();
        filters.add(orgfilter);
        filters.add(bookDateFilter);
        filters.add(basefilter);
        // Usage rows carry both facthour and factuse so that the match report can choose between
        // them later.
        DataSet resourceData = QueryServiceHelper.queryDataSet(algoKey, "pct_resourceuse", "id as resourceid,billno,org,manuorg,costcenter,resource,resource.resourcesentryentity.itemclasstype as resourcetype,entryentity.workhour as workhour,entryentity.facthour as facthour,entryentity.factuse as factuse,entryentity.costobject as costobject,entryentity.costobject.projectnumber as project", filters.toArray(new QFilter[0]), (String)null);
        // Both routes inner-join on resource, so a driver whose resources have no usage in the
        // filtered bills contributes nothing.
        resource = resource.join(resourceData, JoinType.INNER).on("resource", "resource").select(resource.getRowMeta().getFieldNames(), new String[]{"resourceid", "billno", "workhour", "org", "manuorg", "costcenter", "costobject", "project", "facthour", "factuse"}).finish();
        resourcetype = resourcetype.join(resourceData, JoinType.INNER).on("resource", "resource").select(resourcetype.getRowMeta().getFieldNames(), new String[]{"resourceid", "billno", "workhour", "org", "manuorg", "costcenter", "costobject", "project", "facthour", "factuse"}).finish();
        // Applies the same workhour rescaling as getAllHourOnCostObject to facthour only; factuse
        // stays as recorded.
        resource = resource.union(resourcetype).select("id,resourceid,billno,resource,matchreport,org,manuorg,costcenter,costobject,project,workhour,case when workhour=10 then facthour*60 when workhour=8 then facthour/60 else facthour end facthour,factuse");
        // A matchreport of total takes the rescaled hours; any other value takes factuse.
        resource = resource.select("id as costdriver,resourceid,billno,org,manuorg,costcenter,costobject,project,workhour as unit,case when matchreport='total' then facthour else factuse end value");
        resource = resource.groupBy(new String[]{"costdriver", "resourceid", "billno", "org", "manuorg", "costcenter", "costobject", "project"}).sum("value").finish();
        // unit is reset to a constant 0, matching the unit field that callers add to the other
        // sets.
        resource = resource.select("costdriver,resourceid as id,billno,org,manuorg,costcenter,costobject,project,value,'sca_resourceuse' as billtypenum,0 as unit");
        return resource;
    }

    /**
     * Uses the same matching as getCOResourceUse but reads neither cost object nor project. Values
     * are therefore summed per driver, org, manuorg, center and usage bill, and an empty
     * costDriverId list means every resource-linked driver of the application.
     */
    private DataSet getResourceUse(String appId, QFilter orgfilter, QFilter bookDatefilter, QFilter basefilter, List<Long> costDriverId, Long costaccountId, Long periodId) {
        List<QFilter> filters = new ArrayList();
        String algoKey = "MfgfeeAllocHelper.getResourceUse";
        filters.add(new QFilter("appnum", "=", appId));
        filters.add(new QFilter("islinkresource", "=", true));
        filters.add(new QFilter("iscomplexcd", "=", false));
        if (!CadEmptyUtils.isEmpty(costDriverId)) {
            filters.add(new QFilter("id", "in", costDriverId));
        }

        DataSet resourceDriver = QueryServiceHelper.queryDataSet(algoKey, "cad_costdriver", "id,matchpattern,resource.fbasedataid resource,resourcetype,matchreport", filters.toArray(new QFilter[0]), (String)null);
        DataSet resource = resourceDriver.filter("matchpattern = 'resource'").select("id,resource,matchreport");
        DataSet resourcetype = resourceDriver.filter("matchpattern = 'resourcetype'").select("id,resource,resourcetype,matchreport");
        List<Object[]> datasetlist = new ArrayList();
        RowMeta rowMeta = resourcetype.getRowMeta();
        Field[] fields = rowMeta.getFields();

        // one row per resource type listed in the comma-separated field
        for (Row row : resourcetype) {
            String resourceTypes = row.getString("resourcetype");
            String[] split = resourceTypes.split(",");

            for (String str : split) {
                if (!CadEmptyUtils.isEmpty(str)) {
                    Object[] rowData = new Object[fields.length];

                    for(int i = 0; i < fields.length; ++i) {
                        rowData[i] = row.get(i);
                    }

                    rowData[rowMeta.getFieldIndex("resourcetype")] = str;
                    datasetlist.add(rowData);
                }
            }
        }

        resourcetype = Algo.create("resourcetype").createDataSet(datasetlist.iterator(), rowMeta).select("id,resource,case when resourcetype='A' then 'mpdm_equipment' when resourcetype='B' then 'mpdm_toolsresource' when resourcetype='C' then 'mpdm_toolequip' when resourcetype='D' then 'mpdm_mould' when resourcetype='E' then 'mpdm_manuperson' end resourcetype,matchreport");
        DataSet resoureAndType = QueryServiceHelper.queryDataSet("mm", "mpdm_resources", "id as resourceid,resourcesentryentity.itemclasstype resourcetype", (QFilter[])null, (String)null);
        resourcetype = resourcetype.join(resoureAndType, JoinType.INNER).on("resourcetype", "resourcetype").select(resourcetype.getRowMeta().getFieldNames(), new String[]{"resourceid"}).finish();
        resourcetype = resourcetype.groupBy(new String[]{"id", "resourceid", "matchreport"}).finish().select("id,resourceid resource,matchreport");
        filters.clear();
        filters.add(orgfilter);
        filters.add(bookDatefilter);
        filters.add(basefilter);
        DataSet resourceData = QueryServiceHelper.queryDataSet(algoKey, "pct_resourceuse", "org,id as resourceid,billno,manuorg,costcenter,resource,resource.resourcesentryentity.itemclasstype as resourcetype,entryentity.workhour as workhour,entryentity.facthour as facthour,entryentity.factuse as factuse,entryentity.costobject as costobject", (QFilter[])filters.toArray(new QFilter[0]), (String)null);
        resourceData = resourceData.select("org,resourceid,billno,manuorg,costcenter,resource,resourcetype,workhour,facthour,factuse,costobject");
        resource = resource.join(resourceData, JoinType.INNER).on("resource", "resource").select(resource.getRowMeta().getFieldNames(), new String[]{"resourceid", "billno", "workhour", "org", "manuorg", "costcenter", "facthour", "factuse"}).finish();
        resourcetype = resourcetype.join(resourceData, JoinType.INNER).on("resource", "resource").select(resourcetype.getRowMeta().getFieldNames(), new String[]{"resourceid", "billno", "workhour", "org", "manuorg", "costcenter", "facthour", "factuse"}).finish();
        resource = resource.union(resourcetype).select("id,resourceid,billno,resource,matchreport,org,manuorg,costcenter,workhour as unit,case when workhour=10 then facthour*60 when workhour=8 then facthour/60 else facthour end facthour,factuse");
        resource = resource.select("id as costdriver,org,resourceid,billno,manuorg,costcenter,unit,case when matchreport='total' then facthour else factuse end value");
        resource = resource.groupBy(new String[]{"costdriver", "org", "manuorg", "costcenter", "resourceid", "billno"}).sum("value").finish();
        resource = resource.select("costdriver,resourceid as id,billno,org,manuorg,costcenter,value,'sca_resourceuse' as billtypenum,0 as unit");
        return resource;
    }

    /**
     * Returns self-defined quantities for cost-center and cost-object drivers that are neither
     * related-work, resource-linked nor complex and are in force at the period end, with a
     * benefcostcenter per entry. An empty costDriverId set drops the id filter. Group rows expand
     * and give way to direct rows exactly as in getDiyCostDriverOnCostobject.
     */
    public DataSet getStdValueDiy(Long orgId, Long costAccountId, Long periodId, String appId, Set<Long> costDriverId, Tuple2<Boolean, String> groupCostaccountType) {
        QFilter orgfilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, "sca_diycostdriver", groupCostaccountType.t1, groupCostaccountType.t2);
        QFilter appnum = new QFilter("appnum", "=", appId);
        QFilter basefilter = new QFilter("billstatus", "=", "C");
        basefilter.and(appnum);
        List<QFilter> filters = new ArrayList(10);
        String algoKey = "MfgfeeAllocHelper#stdValueDiy";
        filters.clear();
        filters.add(orgfilter);
        filters.add(new QFilter("appnum", "=", appId));
        filters.add(new QFilter("costdriver.allocclass", "in", new String[]{"COSTCENTER", "COSTOBJECT"}));
        filters.add(new QFilter("costdriver.isrelatedwork", "=", Boolean.FALSE));
        filters.add(new QFilter("costdriver.islinkresource", "=", Boolean.FALSE));
        filters.add(new QFilter("costdriver.iscomplexcd", "=", Boolean.FALSE));
        if (!CadEmptyUtils.isEmpty(costDriverId)) {
            filters.add(new QFilter("costdriver.id", "in", costDriverId));
        }

        filters.add(new QFilter("effectperiod", "!=", 0L));
        filters.add(this.getEffectDateFilter(periodId));
        // unit is selected as the constant 0 here, so it belongs to the grouping key below.
        DataSet allDiyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, "sca_diycostdriver", "costdriver,id,billno,org,manuorg,costcentergroup,costcenter,entryentity.benefcostcenter as benefcostcenter,0 as unit,entryentity.entryqty as value", filters.toArray(new QFilter[0]), (String)null);
        DataSet centerDiyCostDriverDs = allDiyCostDriverDs.filter("costcenter != 0");

        DataSet noCenterDs = allDiyCostDriverDs.filter("costcenter == 0 and costcentergroup == 0");
        DataSet groupDiyCostDriverDs = allDiyCostDriverDs.filter("costcenter == 0 and costcentergroup != 0").removeFields(new String[]{"costcenter"});
        DataSet costCenterGroupDs = getCostCenterGroupDs(orgId, periodId);
        groupDiyCostDriverDs = groupDiyCostDriverDs.join(costCenterGroupDs, JoinType.INNER).on("costcentergroup", "id").select(groupDiyCostDriverDs.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        Map<Long, Set<Long>> driverCenterMap = new HashMap(16);
        centerDiyCostDriverDs.copy().forEach((s) -> {
            driverCenterMap.computeIfAbsent(s.getLong("costdriver"), (p) -> {
                return new HashSet();
            }).add(s.getLong("costcenter"));
        });
        DataSet allFilterGroupDiyCostDriverDs;
        if (!CadEmptyUtils.isEmpty(driverCenterMap)) {
            allFilterGroupDiyCostDriverDs = null;

            for (Map.Entry<Long, Set<Long>> driverCenterEntry : driverCenterMap.entrySet()) {
                DataSet filterGroupDiyCostDriverDs = groupDiyCostDriverDs.filter("costdriver = " + driverCenterEntry.getKey() + " and costcenter not in " + CadUtils.setToSql((Set)driverCenterEntry.getValue()));
                if (allFilterGroupDiyCostDriverDs == null) {
                    allFilterGroupDiyCostDriverDs = filterGroupDiyCostDriverDs;
                } else {
                    allFilterGroupDiyCostDriverDs = DataSetUtils.union(allFilterGroupDiyCostDriverDs, filterGroupDiyCostDriverDs);
                }
            }

            DataSet pureGroupDs = groupDiyCostDriverDs.filter("costdriver not in " + CadUtils.setToSql(driverCenterMap.keySet()));
            allFilterGroupDiyCostDriverDs = DataSetUtils.union(allFilterGroupDiyCostDriverDs, pureGroupDs);
            if (allFilterGroupDiyCostDriverDs != null) {
                allFilterGroupDiyCostDriverDs = DataSetUtils.union(centerDiyCostDriverDs, allFilterGroupDiyCostDriverDs);
            } else {
                allFilterGroupDiyCostDriverDs = centerDiyCostDriverDs;
            }
        } else {
            allFilterGroupDiyCostDriverDs = DataSetUtils.union(centerDiyCostDriverDs, groupDiyCostDriverDs);
        }

        allFilterGroupDiyCostDriverDs = DataSetUtils.union(allFilterGroupDiyCostDriverDs, noCenterDs);
        // Sums per driver, bill, center, beneficiary center and unit, then tags the rows as
        // self-defined bills.
        allFilterGroupDiyCostDriverDs = allFilterGroupDiyCostDriverDs.executeSql("select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit,sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit").addField("'sca_diycostdriver'", "billtypenum");
        return allFilterGroupDiyCostDriverDs;
    }

    /**
     * Turns audited allocation-standard bills of orgId into rows of sender center, expense item,
     * driver and beneficiary center. A bill applies when its costaccount is costAccountId, 0 or
     * null. Each of the eight combinations of issender, isexpense and isbeneficiary has its own
     * branch. issender false expands costcentergroup into sender centers, isbeneficiary false
     * expands centergroup into beneficiary centers, and isexpense false maps the sub-element to
     * expense items.
     */
    public DataSet getCostCenterStd(Long orgId, Long costAccountId, String appnum, Long periodId) {
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper getNotProdStd()";
        QFilter orgfilter = new QFilter("org", "=", orgId);
        orgfilter.and("billstatus", "=", "C");
        orgfilter.and("appnum", "=", appnum);
        QFilter costAccountFilter = new QFilter("costaccount", "in", Lists.newArrayList(new Long[]{0L, costAccountId}));
        costAccountFilter.or(new QFilter("costaccount", "is null", (Object)null));
        orgfilter.and(costAccountFilter);
        String selectFields = "org,costaccount,manuorg,costcenter,allocmold,execondition,expenseitem,costdriver,unit,benefcostcenter,allocdim";
        DataSet baseprodstd = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew", "org,manuorg,costaccount,costcenter,costcentergroup,issender,isexpense,isbeneficiary,allocmold,execondition,entryentity.expenseitem expenseitem,allocdim,entryentity.subelement subelement,entryentity.costdriver costdriver,entryentity.costdriver.unit unit,entryentity.subentryentity.benefcostcenter benefcostcenter,entryentity.subentryentity.centergroup as centergroup", orgfilter.toArray(), (String)null);
        // With all three flags true, the sender center, expense item and beneficiary center are
        // used as stored.
        DataSet costCenterExpense = baseprodstd.filter("issender = true and isexpense = true and isbeneficiary = true").select(selectFields);
        DataSet costCenterExpenseBenGroup = baseprodstd.filter("issender = true and isexpense = true and isbeneficiary = false").select("org,costaccount,manuorg,costcenter,allocmold,execondition,expenseitem,allocdim,costdriver,unit,centergroup");
        // Groups are resolved as of the end of the period's last day, or as of now when periodId
        // is empty or unknown.
        Date date = new Date();
        if (!CadEmptyUtils.isEmpty(periodId)) {
            Map<Long, Date> periodEndDate = PeriodHelper.getEndDateByPeriod(Collections.singleton(periodId));
            if (periodEndDate != null) {
                Date endDate = periodEndDate.get(periodId);
                if (endDate != null) {
                    date = DateUtils.getDayEndTime(endDate);
                }
            }
        }

        QFilter dateFilter = new QFilter("effectdate", "<=", date);
        dateFilter.and("expdate", ">", date);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter statusFilter = new QFilter("status", "=", "C");
        DataSet costCenterGroup = QueryServiceHelper.queryDataSet(algoKey, "cad_costcentergroup", "id,entryentity.costcenter costcenter,entryentity.costcenter.orgduty orgduty", new QFilter[]{orgFilter, dateFilter, statusFilter}, (String)null);
        // The left join keeps the standard row even when its group has no member in force. That
        // row's benefcostcenter stays null, and it is later expanded to every cost center of the
        // accounting org.
        costCenterExpenseBenGroup = costCenterExpenseBenGroup.leftJoin(costCenterGroup).on("centergroup", "id").select(costCenterExpenseBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"}).finish();
        costCenterExpense = DataSetUtils.union(costCenterExpense, costCenterExpenseBenGroup);
        // A sender group with a direct beneficiary expands to one row per member center.
        DataSet costCenterGroupExpense = baseprodstd.filter("issender = false and isexpense = true and isbeneficiary = true").select("org,costaccount,manuorg,costcentergroup,allocmold,execondition,expenseitem,allocdim,costdriver,unit,benefcostcenter");
        costCenterGroupExpense = costCenterGroupExpense.leftJoin(costCenterGroup).on("costcentergroup", "id").select(costCenterGroupExpense.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        costCenterExpense = DataSetUtils.union(costCenterExpense, costCenterGroupExpense);
        DataSet costCenterGroupExpenseBenGroup = baseprodstd.filter("issender = false and isexpense = true and isbeneficiary = false").select("org,costaccount,manuorg,costcentergroup,allocmold,execondition,expenseitem,allocdim,costdriver,unit,centergroup");
        costCenterGroupExpenseBenGroup = costCenterGroupExpenseBenGroup.leftJoin(costCenterGroup).on("costcentergroup", "id").select(costCenterGroupExpenseBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        // The two joins in a row form every sender and beneficiary pair: a sender group of 2
        // centers and a beneficiary group of 3 give 6 rows. The second select's field list already
        // contains the costcenter added by the first join.
        costCenterGroupExpenseBenGroup = costCenterGroupExpenseBenGroup.leftJoin(costCenterGroup).on("centergroup", "id").select(costCenterGroupExpenseBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"}).finish();
        costCenterExpense = DataSetUtils.union(costCenterExpense, costCenterGroupExpenseBenGroup);
        DataSet costCenterSubElement = baseprodstd.filter("issender = true and isexpense = false and isbeneficiary = true").select("org,costaccount,manuorg,costcenter,allocmold,execondition,subelement,allocdim,costdriver,unit,benefcostcenter");
        DataSet costCenterSubElementBenGroup = baseprodstd.filter("issender = true and isexpense = false and isbeneficiary = false").select("org,costaccount,manuorg,costcenter,allocmold,execondition,subelement,allocdim,costdriver,unit,centergroup");
        costCenterSubElementBenGroup = costCenterSubElementBenGroup.leftJoin(costCenterGroup).on("centergroup", "id").select(costCenterSubElementBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"}).finish();
        costCenterSubElement = DataSetUtils.union(costCenterSubElement, costCenterSubElementBenGroup);
        DataSet costCenterGroupSubElement = baseprodstd.filter("issender = false and isexpense = false and isbeneficiary = true").select("org,costaccount,manuorg,costcentergroup,allocmold,execondition,subelement,allocdim,costdriver,unit,benefcostcenter");
        costCenterGroupSubElement = costCenterGroupSubElement.leftJoin(costCenterGroup).on("costcentergroup", "id").select(costCenterGroupSubElement.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        costCenterSubElement = DataSetUtils.union(costCenterSubElement, costCenterGroupSubElement);
        DataSet costCenterGroupSubElementBenGroup = baseprodstd.filter("issender = false and isexpense = false and isbeneficiary = false").select("org,costaccount,manuorg,costcentergroup,allocmold,execondition,subelement,allocdim,costdriver,unit,centergroup");
        costCenterGroupSubElementBenGroup = costCenterGroupSubElementBenGroup.leftJoin(costCenterGroup).on("costcentergroup", "id").select(costCenterGroupSubElementBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        costCenterGroupSubElementBenGroup = costCenterGroupSubElementBenGroup.leftJoin(costCenterGroup).on("centergroup", "id").select(costCenterGroupSubElementBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"}).finish();
        costCenterSubElement = DataSetUtils.union(costCenterSubElement, costCenterGroupSubElementBenGroup);
        DataSet subElementDs = QueryServiceHelper.queryDataSet(algoKey + "#getFeeAndSubElementDs", "cad_subelementexpense", "element,subelement,expenseitem", orgFilter.toArray(), (String)null);
        // Sub-elements are mapped to expense items through cad_subelementexpense for orgId. A
        // sub-element mapped to several items yields one row per item, and an unmapped one keeps a
        // null item.
        costCenterSubElement = costCenterSubElement.leftJoin(subElementDs).on("subelement", "subelement").select(costCenterSubElement.getRowMeta().getFieldNames(), new String[]{"expenseitem"}).finish();
        // Rows with no expense item after the mapping are dropped, whether they came from the
        // expense branches or the sub-element branches.
        costCenterExpense = DataSetUtils.union(costCenterExpense, costCenterSubElement).filter("expenseitem is not null and expenseitem != 0");
        costCenterExpense = this.filterByPriority(costCenterExpense);
        QFilter accorgfilter = new QFilter("accountorg", "=", orgId);
        DataSet costcenter = QueryServiceHelper.queryDataSet(algoKey, "bos_costcenter", "id benefcostcenter,accountorg,orgduty", accorgfilter.toArray(), (String)null);
        // Rows with no beneficiary are joined to every cost center whose accountorg is the
        // standard's org, and take that center's orgduty.
        DataSet baseprodstd1 = costCenterExpense.filter("benefcostcenter is null or benefcostcenter=0").removeFields(new String[]{"benefcostcenter"});
        costCenterExpense = costCenterExpense.filter("benefcostcenter is not null and benefcostcenter!=0");
        // This is an inner join: if the org has no cost center with that accountorg, the row
        // disappears.
        baseprodstd1 = baseprodstd1.join(costcenter, JoinType.INNER).on("org", "accountorg").select(baseprodstd1.getRowMeta().getFieldNames(), new String[]{"benefcostcenter", "orgduty"}).finish();
        // Rows with an explicit beneficiary get the constant orgduty 4, so both parts share one
        // layout before the union.
        costCenterExpense = costCenterExpense.select("org,manuorg,costcenter,allocmold,execondition,expenseitem,allocdim,costdriver,unit,benefcostcenter,4L as orgduty");
        baseprodstd1 = baseprodstd1.select("org,manuorg,costcenter,allocmold,execondition,expenseitem,allocdim,costdriver,unit,benefcostcenter,orgduty");
        // distinct removes rows produced twice by different expansion routes.
        costCenterExpense = costCenterExpense.union(baseprodstd1).distinct();
        return costCenterExpense;
    }

    /**
     * Per org, costcenter and expenseitem, rows bound to a cost account replace rows whose
     * costaccount is 0 or null. For example, if center 100 and item 5 appear with costaccount 9
     * and with 0, only the costaccount 9 row remains, while a key with only a 0 row keeps it. The
     * costaccount column is removed from the result.
     */
    private DataSet filterByPriority(DataSet costCenterExpense) {
        DataSet hasCostAccount = costCenterExpense.filter("costaccount >0 ");
        DataSet noCostAccount = costCenterExpense.filter("costaccount = 0 or costaccount is null");
        // The groupBy without aggregates yields each key once, flagged 1. The left join followed
        // by the flag is null filter then keeps only the unmatched rows, acting as an anti-join.
        DataSet distinctDataSet = hasCostAccount.copy().groupBy(new String[]{"org", "costcenter", "expenseitem"}).finish().addField("1", "flag");
        noCostAccount = noCostAccount.leftJoin(distinctDataSet).on("org", "org").on("costcenter", "costcenter").on("expenseitem", "expenseitem").select(noCostAccount.getRowMeta().getFieldNames(), new String[]{"flag"}).finish().filter("flag is null").removeFields(new String[]{"flag"});
        costCenterExpense = DataSetUtils.union(hasCostAccount, noCostAccount);
        costCenterExpense = costCenterExpense.removeFields(new String[]{"costaccount"});
        return costCenterExpense;
    }

    /**
     * Returns cost-center level quantities of the given resource-linked drivers from usage bills,
     * with benefcostcenter set to the sending center and the unit column dropped.
     */
    public DataSet getStdValueNotDiyByIds(List<Long> costDriverId, Long orgId, Long periodId, String appId, Long costaccountId, Tuple2<Boolean, String> groupCostaccountType) {
        QFilter orgFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costaccountId, "pct_resourceuse", groupCostaccountType.t1, groupCostaccountType.t2);
        QFilter bookDateFilter = this.getBookDateFilter(periodId);
        QFilter baseFilter = new QFilter("billstatus", "=", "C");
        baseFilter.and("appnum", "=", appId);
        DataSet resource = getResourceUse(appId, orgFilter, bookDateFilter, baseFilter, costDriverId, costaccountId, periodId);
        resource = resource.select("costdriver,id,billno,org,manuorg,costcenter,costcenter as benefcostcenter,value,billtypenum");
        return resource;
    }

    /**
     * Lets callers pass hour sets that may still be null without branching.
     */
    private void addDataSet(List<DataSet> unionList, DataSet ds) {
        if (ds != null) {
            unionList.add(ds);
        }

    }

    /**
     * Returns true only for a non-blank run of ASCII digits: 123 and 007 pass, while -5, 1.5 and
     * an empty string do not. The match says nothing about range, so a digit run too long for a
     * long passes here, and Long.parseLong in the callers then throws NumberFormatException.
     */
    public static boolean isInteger(String str) {
        if (StringUtils.isBlank(str)) {
            return false;
        } else {
            Matcher isNum = PATTERN_INTEGER.matcher(str);
            return isNum.matches();
        }
    }
}
