/*
 * Adds a per-check context that a single check action stores and returns.
 */
package kd.macc.pct.algox.calc.action;

import kd.macc.pct.algox.calc.PctSingleCheckContext;

public interface IPctSingleCheckAction extends IPctCalcAction {

	void setSingCheckContext(PctSingleCheckContext singCheckContext);

	PctSingleCheckContext getSingCheckContext();
}
