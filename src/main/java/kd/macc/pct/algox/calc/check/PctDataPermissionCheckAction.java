/*
 * Checks whether the current user may view the projects and WBS records named in the check
 * context's parameters, before a calculation for the context's org goes on. doCheck reads each
 * requested record's number and name, asks hasDataPermission about it, and keeps a localized
 * message for each refused record. If any record is refused, the single check is marked failed and
 * all the messages, joined, become its result. The permission answer depends only on the entity
 * and the calculation org.
 */
package kd.macc.pct.algox.calc.check;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;

@SuppressWarnings({"restriction","unchecked"})
public class PctDataPermissionCheckAction extends AbstractSingleCalcCheckAction {
	/**
     * 该方法中实现校验的逻辑
     *
     */
	@Override
	protected void doCheck() {
		Long orgId = getContext().getOrgId(); // 算法组织
		// The parameters are cast without a check; a missing or empty set skips its query and adds
		// no messages.
		Set<Long> projectIds = (Set<Long>)getContext().getParams().get("projectIds");  // 项目
		Set<Long> wbsIds = (Set<Long>)getContext().getParams().get("wbsIds");
		List<String> noPermissionProjects = new ArrayList<>();
		List<String> noPermissionWbs = new ArrayList<>();
		
		if(projectIds != null && !projectIds.isEmpty()){
			QFilter projectFilter = new QFilter("id", "in", projectIds);
			try (DataSet ds = QueryServiceHelper.queryDataSet("PctDataPermCheck_project",
					"bd_project", "id,number,name,createorg", new QFilter[]{projectFilter}, null)) {
				while(ds.hasNext()){
					Row row = ds.next();
					Long projectId = row.getLong("id");
					String projectBillNo = row.getString("number");
					String projectName = row.getString("name");
					// The permission service is called once per returned row, not once per entity.
					if(!hasDataPermission("bd_project", projectId, orgId)){
						noPermissionProjects.add(String.format(ResManager.loadKDString("项目\"%1$s %2$s\"无权限", "PctDataPermissionCheckAction_0", "macc-pct"), projectBillNo, projectName));
					}
				}
			}
		}
		
		if(wbsIds != null && !wbsIds.isEmpty()){
			QFilter wbsFilter = new QFilter("id", "in", wbsIds);
			try (DataSet ds = QueryServiceHelper.queryDataSet("PctDataPermCheck_wbs",
					"bd_wbs", "id,number,name,org", new QFilter[]{wbsFilter}, null)) {
				while(ds.hasNext()){
					Row row = ds.next();
					Long wbsId = row.getLong("id");
					String wbsBillNo = row.getString("number");
					String wbsName = row.getString("name");
					if(!hasDataPermission("bd_wbs", wbsId, orgId)){
						noPermissionWbs.add(String.format(ResManager.loadKDString("WBS\"%1$s %2$s\"无权限", "PctDataPermissionCheckAction_1", "macc-pct"), wbsBillNo, wbsName));
					}
				}
			}
		}
		
		// Project messages come before WBS messages, each ended by a full-width semicolon; when
		// nothing is refused, the pass state is not touched.
		if(!noPermissionProjects.isEmpty() || !noPermissionWbs.isEmpty()){
			StringBuilder resultBuilder = new StringBuilder();
			for(String projectMsg : noPermissionProjects){
				resultBuilder.append(projectMsg).append("；");
			}
			for(String wbsMsg : noPermissionWbs){
				resultBuilder.append(wbsMsg).append("；");
			}
			this.getSingleCheckContext().setPass(false);
			this.getSingleCheckContext().setCheckResult(resultBuilder.toString());
		}
	}
	
	private boolean hasDataPermission(String entityName, Long dataId, Long orgId) {
		// The request context holds the user id as a string; a non-numeric value makes parseLong
		// throw NumberFormatException.
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(userId, getContext().getAppNum(), entityName, "view");
		// Full org permission allows at once; otherwise, for example, permitted orgs {100, 200}
		// with orgId 200 give true.
		return permOrgs.hasAllOrgPerm() || permOrgs.getHasPermOrgs().contains(orgId);
	}
}
