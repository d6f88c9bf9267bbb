/*
 * Holds shared constants for the cost transfer checks: the params key that carries the result
 * list, and the code marking percentage carry-over.
 */
package kd.macc.pct.algox.cost.check;

/**
 * 项目成本结转校验常量类
 */
public class CostTransCheckConstants {

    private CostTransCheckConstants() {
        // 工具类，禁止实例化
    }

    /** 项目成本结转核算结果参数键 */
    public static final String PARAM_RESULT_LIST = "pctResultList";

    /*
     * 费用结转方式编码
     */
    /** 比例结转 */
    public static final String COST_CARRY_PERCENT = "PERCENT";
}
