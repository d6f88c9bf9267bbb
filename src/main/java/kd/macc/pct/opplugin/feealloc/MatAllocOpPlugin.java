/*
 * Runs allocation for material fee allocation bills inside the operation's transaction.
 * onPreparePropertys requests the header fields that are read later, and onAddValidators attaches
 * MatAllocValidator. beginOperationTransaction then groups the bills by organization, cost account
 * and period. It calls PctMatAllocHelper.doAlloc once per group with the bill ids and a parameter
 * map carrying the allocated status.
 */
package kd.macc.pct.opplugin.feealloc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.pct.common.utils.PctMatAllocHelper;

/**
 * 材料费用分配服务端操作插件
 */
public class MatAllocOpPlugin extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(MatAllocOpPlugin.class);

    /**
     * 准备操作字段（查询字段）
     * @param e 字段集合参数事件对象
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds the header fields this operation reads, including org, costaccount and period,
        // which are used for grouping below.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("costaccount");
        fieldKeys.add("allocstatus");   // 分配状态
        fieldKeys.add("period");
        fieldKeys.add("costdriver");    // 成本动因
        fieldKeys.add("usetype");
    }

    /**
     * 添加操作校验器
     * @param e 操作校验参数事件对象
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new MatAllocValidator());
    }

    /**
     * 开启一个新的事务后执行
     * @param e 开启事务执行操作事件
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dyns = e.getDataEntities();
        if (dyns == null || dyns.length == 0) {
            return;
        }

        // 按组织 + 成本账簿 + 期间分组
        Map<String, List<DynamicObject>> groupMap = new HashMap<>(dyns.length);
        for (DynamicObject dynamicObject : dyns) {
            Long orgIdObj = dynamicObject.getLong("org.id");
            Long costAccountIdObj = dynamicObject.getLong("costaccount.id");
            Long periodIdObj = dynamicObject.getLong("period.id");

            // Bills that lack an organization, cost account or period get no group and so are not
            // passed to allocation.
            if (CadEmptyUtils.isEmpty(orgIdObj) || CadEmptyUtils.isEmpty(costAccountIdObj) || CadEmptyUtils.isEmpty(periodIdObj)) {
                continue;
            }
            // The key joins the three ids with @. For example, org 1, cost account 2 and period 3
            // give 1@2@3, which the loop below splits back into longs.
            String groupKey = String.format("%d@%d@%d",orgIdObj,costAccountIdObj,periodIdObj);
            groupMap.computeIfAbsent(groupKey,k -> new ArrayList<>()).add(dynamicObject);
        }

        // 按组分配
        Map<String,Object> params = new HashMap<>(2);
        // Every group receives the same params map, whose status carries the allocated value.
        params.put("status", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
        for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
            String[] keyParts = entry.getKey().split("@");
            Long orgId = Long.parseLong(keyParts[0]);
            Long costaccountId = Long.parseLong(keyParts[1]);
            Long periodId = Long.parseLong(keyParts[2]);
            List<DynamicObject> entities = entry.getValue();

            List<Long> ids = new ArrayList<>(entities.size());
            for (DynamicObject dynamicObject : entities) {
                ids.add(dynamicObject.getLong("id"));
            }
            try {
                // A failure in one group is logged and rethrown so the operation fails and the
                // transaction is rolled back.
                PctMatAllocHelper.doAlloc(ids,orgId,costaccountId,periodId,params);
            } catch (Exception ex) {
                logger.error("分配出现异常",ex);
                // Checked exceptions are wrapped so they can leave a method with no throws clause.
                // Runtime exceptions are rethrown unchanged.
                throw (ex instanceof RuntimeException) ? (RuntimeException) ex : new RuntimeException(ex);
            }
        }
    }

}
