/*
 * Lists the operations that lock each other out. Each pairs an entity key and an operation key,
 * which together name the lock, with a translatable message whose %s slot receives the cost
 * account text. PctMutexHelper builds its lock checks and error messages from these values.
 */
package kd.macc.pct.common;

import kd.macc.cad.common.utils.MultiLangEnumBridge;

/**
 * 互斥枚举
 */
public enum PctMutexEnum {
    /**
     * 材料耗用分配
     */
    MATALLOC_ALLOCATE("aca_matalloc", "op_allocate",
            new MultiLangEnumBridge("%s正在进行材料耗用分配，请稍后执行。", "PctMutexEnum_0", "macc-pct-common")),

    /** 项目费用结转向导 */
    CALC_CALCULATE("pct_pctfeetranswizards", "calc",
            new MultiLangEnumBridge("%s正在进行项目费用结转，请稍后执行。", "PctMutexEnum_1", "macc-pct-common")),

    /** 项目成本结转向导 */
    COST_TRANSFER(EntityConstants.ENTITY_PCT_COSTRANSWIZARDS, "calc",
            new MultiLangEnumBridge("%s正在进行项目成本结转，请稍后执行。", "PctMutexEnum_2", "macc-pct-common"));



    private String entityKey;

    private String opKey;

    private MultiLangEnumBridge bridge;

    PctMutexEnum(String entityKey, String opKey, MultiLangEnumBridge bridge){
        this.entityKey = entityKey;
        this.opKey = opKey;
        this.bridge = bridge;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOpKey() {
        return opKey;
    }

    /**
     * Returns the message of the first constant whose entity key equals the argument, or null when
     * the key is null or matches none.
     */
    public static String getErrorTip(String entityKey) {
        if (entityKey == null) {
            return null;
        }
        for (PctMutexEnum se : values()) {
            if (entityKey.equals(se.getEntityKey()) ) {
                return se.getErrorTip();
            }
        }

        return null;
    }

    private String getErrorTip() {
        return bridge.loadKDString();
    }

    public boolean isMatAlloc() {
        return this == MATALLOC_ALLOCATE;
    }

    public boolean isCalcCalculate() {
        return this == CALC_CALCULATE;
    }


}
