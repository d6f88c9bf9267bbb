package kd.macc.pct.algox.cost;

/**
 * 成本转移计算常量类型
 */
public class CostTransCalcConstants {
    /**
     * 任务根节点，特指“成本转移计算任务”
     */
    public final static Long COSTTRANSTASK = 2458239592538140672L;


    /**
     * “数据准备”节点
     */
    public final static Long DATAPREPARE = 2458239593192452096L;
    /**
     * “合规性校验”节点
     */
    public final static Long LEGALCHECK = 2458239593192452097L;

    /**
     * “清理数据”节点
     */
    public final static Long CLEANUPDATA = 2458239593192452098L;
    /**
     * “处理计算结果”节点
     */
    public final static Long DEALCALCRESULT = 2458239593192452099L;
}
