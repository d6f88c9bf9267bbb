/*
 * Lists the two kinds of calculation task, the trial check and the actual transfer, each with an
 * int code, and maps codes back to constants.
 */
package kd.macc.pct.algox.calc;

public enum PctCalcTaskType {
	FeeTransCalcCheck(1),//计算损益试算
	FeeTransCalc(2);//结转损益计算

	private int value;
	private PctCalcTaskType(int value)
	{
	    this.value = value;
	}

	public int getValue()
	{
	    return this.value;
	}
	public static PctCalcTaskType valueOf(int value)
	{
	    switch (value)
	    {
	        case 1:
	            return FeeTransCalcCheck;
	        case 2:
	            return FeeTransCalc;
	        // Any code other than 1 or 2, such as 0 or 3, maps to FeeTransCalc rather than
	        // failing.
	        default:
	            return FeeTransCalc;
	    }
	}
	
}
