// Stand-in for the host platform's AbstractReportTreeDataPlugin.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

/** Query side of a report's tree. */
public abstract class AbstractReportTreeDataPlugin {

    public abstract List<TreeNode> query(ReportQueryParam queryParam, String parentId) throws Throwable;
}
