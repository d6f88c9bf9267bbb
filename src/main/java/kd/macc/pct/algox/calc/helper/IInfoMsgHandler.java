/*
 * Callback that receives the formatted log text in place of the logger.
 */
package kd.macc.pct.algox.calc.helper;

public interface IInfoMsgHandler {

    void dealInfoMsg(String msg);

}
