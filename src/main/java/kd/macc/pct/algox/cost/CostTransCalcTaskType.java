/*
 * Names the two engine modes, each with an integer code; valueOf(int) maps 1 to the check and maps
 * 2, or any other number, to the full calculation.
 */
package kd.macc.pct.algox.cost;

/**
 * 描述: 成本结转任务类型
 *
 **/
public enum CostTransCalcTaskType {

	/**
	 * 成本结转检查
	 */
	CostTransCalcCheck(1),
	/**
	 * 成本结转计算
	 */
	CostTransCalc(2);

	private int value;

	CostTransCalcTaskType(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	public static CostTransCalcTaskType valueOf(int value) {
		switch (value) {
		case 1:
			return CostTransCalcCheck;
		case 2:
			return CostTransCalc;
		default:
			return CostTransCalc;
		}
	}
}
