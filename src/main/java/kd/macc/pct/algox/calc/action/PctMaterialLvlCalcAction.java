/*
 * Builds the fee transfer relations for the org in the input args and records progress around that
 * work. doExecute marks the material-level step detail "2" and calls
 * FeeTransferRelationHelper.buildTransferRelation. It stores the result in the context and copies
 * the keys of the project and WBS rule maps into args as the result ids. It then marks the step
 * "4", updates the task record and copies the task record into the calc report.
 */
package kd.macc.pct.algox.calc.action;

import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.pct.algox.calc.PctTaskRecorder;
import kd.macc.pct.algox.calc.TransferRelationResult;
import kd.macc.pct.algox.calc.helper.FeeTransferRelationHelper;
import kd.macc.pct.algox.task.TaskConfigConstant;
import kd.macc.pct.algox.utils.CalcReportHelper;

/**
 * @Description 项目成本计算物料层级action，构建费用结转关系
 */
public class PctMaterialLvlCalcAction extends AbstractPctCalcAction {

	private static final Log logger = LogFactory.getLog(PctCalcAction.class);

	private static final String ALGOKEY = "PctMaterialLvlCalcAction";

	@Override
	protected void doExecute() {

		
		PctTaskRecorder taskRecorder = getResultManager().getTaskRecorder();
		taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PCT_PENIODEND_MATLEVEL, "2");// 履行启动步骤
		Long orgId = getContext().getInputArgs().getOrgId();
		TransferRelationResult result=FeeTransferRelationHelper.buildTransferRelation(orgId);
		getContext().setTransferRelationResult(result);
		// The key sets are copied into new HashSets so args does not hold views of the helper's
		// maps; a null map leaves any earlier ids in args unchanged.
		if(result.getProjectRuleMap()!=null){
			getContext().getInputArgs().setResultProjectIds(new HashSet<>(result.getProjectRuleMap().keySet()));
		}
		if(result.getWbsRuleMap()!=null){
			getContext().getInputArgs().setResultWbsIds(new HashSet<>(result.getWbsRuleMap().keySet()));
		}
		
		taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PCT_PENIODEND_MATLEVEL, "4");// 履行结束步骤
		taskRecorder.upateTaskRecord(10, null);
		
		syncCalcReport();
	}
	
	/**
	 * Does nothing when the task record id or the calc report id is absent, or when the
	 * sca_taskrecord record cannot be loaded.
	 */
	private void syncCalcReport() {
		Long taskRecordId=getContext().getInputArgs().getTaskRecordId();
		Long calcReportId=getContext().getInputArgs().getCalcReportId();
		if(taskRecordId==null||calcReportId==null){
			return;
		}
		DynamicObject taskRecord=BusinessDataServiceHelper.loadSingle(taskRecordId, "sca_taskrecord");
		if(taskRecord==null){
			return;
		}
		CalcReportHelper.updateCalcRreport(calcReportId, taskRecord);
	}

}
