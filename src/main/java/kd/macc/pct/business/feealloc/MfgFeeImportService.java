/*
 * Imports pending indirect-fee amounts from a temporary bill through a distributed AlgoX job. Each
 * method wraps the incoming DataSet as job input, groups its rows by a key, and hands each group
 * to a reduce function. The method then writes the results to an output and commits the session,
 * waiting up to 60 minutes. It returns the number of rows produced. The two methods differ only in
 * the grouping key and the reduce function: one is for between-cost-center imports and the other
 * for inner-accounting imports.
 */
package kd.macc.pct.business.feealloc;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.pct.algox.function.CostCenterImportFunction;
import kd.macc.pct.algox.function.CostCenterInnerImportFunction;

public class MfgFeeImportService {
    private static final Log logger = LogFactory.getLog(MfgFeeImportService.class);
    private static final String ALGOX_KEY_PRE = "MfgAllocImport";

    /**
     * Grouping key for the inner import. Because "id" is included, each source id forms its own
     * group, even when the other twelve dimensions match.
     */
    private static String[] groupByFields = new String[] { "id", "org", "costaccount", "manuorg", "period", "costcenter",
        "subelement", "expenseitem", "costdriver", "costobject","projectnumber","wbs", "posttype"};

    /**
     * 间接费用分配-按临时单据导入待分配费用
     * 按照成本中心导入
     */
    public int betweenCostCenterBillImport(final DataSet ds, final Map<String, Object> paramMap) {
        // 采用算子分布执行
        // 使用AlgoX来计算
        // 1、创建临时Session
        JobSession session = AlgoX.createSession(ALGOX_KEY_PRE + "-betweenCostCenter");

        // 2、DataSet转换到AlgoX
        Input processingAllocInput = new DataSetInput(ds);
        DataSetX processingAllocDx = session.fromInput(processingAllocInput);

        CostCenterImportFunction func = new CostCenterImportFunction(ds.getRowMeta(), paramMap);
        // The base key has six dimensions. Any fields in "allocDim" are appended, so a parameter
        // of {"costdriver"} yields a seven-field key.
        List<String> fieldLists = Lists.newArrayList(
            new String[] { "org", "costaccount", "manuorg", "period",
            "costcenter", "expenseitem"});
        if(paramMap.get("allocDim")!=null){
        	  // The cast requires the value to be a Set of field names; any other type fails here
        	  // with a ClassCastException.
        	  Set<String> allocDims =(Set<String>) paramMap.get("allocDim");
              fieldLists.addAll(allocDims);
        }
        // Each distinct combination of the key fields reaches func as one group. The function's
        // output rows must match CostCenterImportFunction.targetRowMeta, which is the schema of
        // the output below.
        DataSetX mainDs = processingAllocDx.groupBy(fieldLists.toArray(new String[0])).reduceGroup(func);

        // 3、Output输出结果
        final DataSetOutput resultSet = new DataSetOutput(CostCenterImportFunction.targetRowMeta);
        // 获取id
        String resultId = resultSet.getId();
        mainDs.output(resultSet);

        // 4、Commit提交
        try {
            // Nothing runs until commit. Both timeout exceptions are rethrown unchanged, so the
            // caller sees a job that ran too long or committed too late.
            session.commit(60, TimeUnit.MINUTES);
        } catch (CommitTimeoutException e) {
            throw e;
        } catch (RunningTimeoutException e) {
            throw e;
        }
        // The method's result is the count of rows the reduce step emitted, not the count of input
        // rows.
        return session.readDataSet(resultId).count("row", false);
    }
    /**
     * 间接费用分配-按临时单据导入待分配费用
     * 按照内部核算导入
     */
    public int innerCostCenterBillImport(final DataSet ds, final Map<String, Object> paramMap) {
        // 采用算子分布执行
        // 使用AlgoX来计算
        // 1、创建临时Session
        JobSession session = AlgoX.createSession(ALGOX_KEY_PRE + "-innerCostCenter");

        // 2、DataSet转换到AlgoX
        Input processingAllocInput = new DataSetInput(ds);
        DataSetX processingAllocDx = session.fromInput(processingAllocInput);

        CostCenterInnerImportFunction func = new CostCenterInnerImportFunction(ds.getRowMeta(), paramMap);
        // Same flow as the between-cost-center import, but with the fixed thirteen-field key and
        // the inner reduce function.
        DataSetX mainDs = processingAllocDx.groupBy(groupByFields).reduceGroup(func);

        // 3、Output输出结果
        final DataSetOutput resultSet = new DataSetOutput(CostCenterInnerImportFunction.targetRowMeta);
        // 获取id
        String resultId = resultSet.getId();
        mainDs.output(resultSet);

        // 4、Commit提交
        try {
            session.commit(60, TimeUnit.MINUTES);
        } catch (CommitTimeoutException e) {
            throw e;
        } catch (RunningTimeoutException e) {
            throw e;
        }
        return session.readDataSet(resultId).count("row", false);
    }
}
