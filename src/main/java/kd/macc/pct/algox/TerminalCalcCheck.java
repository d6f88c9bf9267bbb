package kd.macc.pct.algox;

/**
 *终端数据计算和记录 检查项目 
 *
 */
public class TerminalCalcCheck {
	
	/**
	 * The l suffix is required because both values exceed the int range.
	 */
	public static final Long FEETRANSTASK=2478479937658006528l;//结转损益计算

	//一个检查执行一个，检查项目
	public static final Long FEETRANSTASKCHECKCONFIGID=954841222088828928l;//结转损益计算  

}
