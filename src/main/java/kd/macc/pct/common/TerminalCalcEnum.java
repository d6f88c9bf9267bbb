/*
 * Names the two kinds of period-end run, cost calculation and legality check, each with a stored
 * code and a translated display name; getEnumByValue maps a stored code back to its constant.
 */
package kd.macc.pct.common;

import kd.bos.exception.KDBizException;
import kd.macc.cad.common.utils.MultiLangEnumBridge;

/**
 * 期末计算合法性检查操作枚举类。
 *
 */

public enum TerminalCalcEnum {
    TERMINAL_CALC("CALC", new MultiLangEnumBridge("期末成本计算", "TerminalCalcEnum_0", "macc-aca-common")),
    TERMINAL_CHECK("CHECK", new MultiLangEnumBridge("期末合法性检查", "TerminalCalcEnum_1", "macc-aca-common"));

    private String value;

    private MultiLangEnumBridge bridge = null;

    TerminalCalcEnum(String value, MultiLangEnumBridge bridge) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * 枚举类转换。
     *
     * @param value 期末操作类型Value.
     * @return 期末操作类型枚举类.
     */
    public static TerminalCalcEnum getEnumByValue(String value) {
        // Matching is exact and case-sensitive, so "calc" or a null value finds nothing and ends
        // in the exception below.
        for (TerminalCalcEnum terminalCalc : TerminalCalcEnum.values()) {
            if (terminalCalc.getValue().equals(value)) {
                return terminalCalc;
            }
        }
        // 不应该发生。
        throw new KDBizException("get terminal calc operation type enum property error: " + value);
    }

    /**
     * 判断是否是期末计算。
     *
     * @return true or false.
     */
    public boolean isCalc() {
        return this == TerminalCalcEnum.TERMINAL_CALC;
    }

    /**
     * 判断是否是期末的合法性检查。
     *
     * @return true or false.
     */
    public boolean isCheck() {
        return this == TerminalCalcEnum.TERMINAL_CHECK;
    }
}
