/*
 * Takes and releases locks that stop project fee transfer, project cost transfer and material
 * consumption allocation from running at once on the same cost account. requireMutex first checks
 * whether each operation that conflicts with the current one can be re-entered under the cost
 * account id. Only when none blocks does it take the current operation's lock. It returns null on
 * success and a message otherwise. A caller that got null later calls releaseMutex with the same
 * operation and account.
 */
package kd.macc.pct.common;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 互斥helper
 *
 */
public class PctMutexHelper {
    private static final Log logger = LogFactory.getLog(PctMutexHelper.class);
    public static String requireMutex(PctMutexEnum currentOp, long costAccountId) {
        String costAccountStr = String.valueOf(costAccountId);
        StringBuilder errorTip = new StringBuilder();
        // An empty check result means no conflicting lock is held; each blocked operation adds one
        // formatted message, so several conflicts yield their messages concatenated.
        errorTip.append(checkCalcMutex(currentOp, costAccountStr));
        //所有互斥互斥都已通过，根据所设的互斥类型别获取对应的互斥
        if (StringUtils.isBlank(errorTip)){
            // The check and the acquisition are separate calls, so this one can still fail after
            // the check passed, and that case returns its own message.
            boolean requireFlag = PctMutexHelper.require(currentOp, costAccountStr);
            if (!requireFlag){
                logger.info("检查互斥成功,获取互斥失败.");
                return ResManager.loadKDString("当前成本账簿、生产组织检查互斥成功,获取互斥失败。", "PctMutexHelper_0", "macc-pct");
            } else {
                logger.info("获取互斥成功.");
            }
        } else {
            logger.info("获取互斥失败,原因是:{}",errorTip);
            return errorTip.toString();
        }

        return null;
    }

    private static String getCostAccountName(long costAccountId) {
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache(EntityConstants.ENTITY_CAL_BD_COSTACCOUNT, "name", new QFilter[]{new QFilter("id", "=", costAccountId)});
        // An unknown id gives an empty name, which leaves only the label in the message.
        return costAccount != null ? costAccount.getString("name") : "";
    }

    /**
     *  释放互斥
     * @param currentOp  当前互斥
     */
    public static void releaseMutex(PctMutexEnum currentOp, long costAccountId) {
        String costAccountStr = String.valueOf(costAccountId);
        // 释放成本账簿互斥
        boolean releaseCostAccount =  MutexHelper.release(currentOp.getEntityKey(),  currentOp.getOpKey(), costAccountStr);
        logger.info("释放：{}成本账簿:{}结果:{}", currentOp.getEntityKey(), costAccountId, releaseCostAccount);
    }

    /**
     *  检查互斥
     * @param currentOp  当前互斥
     */
    private static String checkCalcMutex(PctMutexEnum currentOp, String costAccountStr) {
        List<PctMutexEnum> acaMutexEnums = initCheckList(currentOp);
        String errorInfo = buildMutexErrorInfo(acaMutexEnums, costAccountStr, "AcaMutexHelper_1");
        return errorInfo;
    }

    /**
     * 检查项目费用结转及材料耗用分配互斥
     *
     * @param costAccountStr 账簿
     * @return String
     */
    public static String checkAllocCalcMutex(final String costAccountStr) {
        // This checks only fee transfer and material allocation, not cost transfer, and takes no
        // lock; an empty string means neither is held for the account.
        List<PctMutexEnum> acaMutexEnums = Lists.newArrayList(PctMutexEnum.CALC_CALCULATE, PctMutexEnum.MATALLOC_ALLOCATE);
        return buildMutexErrorInfo(acaMutexEnums, costAccountStr, "PctMutexHelper_1");
    }

    /**
     * 检查是否可重入， 并返回错误信息
     *
     * @param mutexEnums   互斥枚举list
     * @param costAccountStr 账簿
     * @param resKey         国际化key
     * @return 错误信息
     */
    private static String buildMutexErrorInfo(List<PctMutexEnum> mutexEnums, String costAccountStr, String resKey) {
        StringBuilder errorInfo = new StringBuilder();
        String account = ResManager.loadKDString("成本账簿:", resKey, "PctMutexHelper_1");
        for (PctMutexEnum pctMutexEnum : mutexEnums) {
            if (!PctMutexHelper.enableReEntrant(pctMutexEnum, costAccountStr)) {
                // Example: for a blocked fee transfer on an account named A, the message's %s
                // receives the account label followed by A.
                errorInfo.append(String.format(PctMutexEnum.getErrorTip(pctMutexEnum.getEntityKey()), account + getCostAccountName(Long.parseLong(costAccountStr))));
            }
        }
        return errorInfo.toString();
    }

    /**
     *  构建检查互斥的list
     * @param mutexEnum  当前互斥
     */
    private static List<PctMutexEnum> initCheckList(PctMutexEnum mutexEnum) {
        List<PctMutexEnum> resultList = new ArrayList<>(8);
        // Either transfer is checked against all three operations. Any other operation is checked
        // against itself and the two transfers; for MATALLOC_ALLOCATE that is again all three, but
        // in an order that changes the message order.
        if (mutexEnum == PctMutexEnum.CALC_CALCULATE || mutexEnum == PctMutexEnum.COST_TRANSFER) {
            PctMutexEnum[] values = PctMutexEnum.values();
            resultList.addAll(Arrays.asList(values));
        } else {
            resultList.add(mutexEnum);
            resultList.add(PctMutexEnum.CALC_CALCULATE);
            resultList.add(PctMutexEnum.COST_TRANSFER);
        }

        return resultList;
    }

    /**
     *  检查互斥
     * @param mutexEnum  当前互斥
     * @param reEntrantKey  当前key
     */
    private static synchronized boolean enableReEntrant(PctMutexEnum mutexEnum, String reEntrantKey){

        // Both this method and require are static synchronized on the class, so re-entrance checks
        // and lock requests from one process never interleave.
        return MutexHelper.enableReentrant(mutexEnum.getEntityKey(), reEntrantKey, mutexEnum.getOpKey());
    }


    /**
     *  获取互斥
     * @param currentOp  当前互斥
     * @param mutexKey  当前key
     */
    private static synchronized boolean require(PctMutexEnum currentOp, String mutexKey) {
        return MutexHelper.require(currentOp.getEntityKey(), mutexKey, currentOp.getOpKey(), true, new StringBuilder());
    }





}
