/*
 * Backs the cost summary report's list: it subscribes to hyperlink clicks on the report list
 * control and, on a click, turns the clicked row plus the current filter values into a parameter
 * map for the pct_costdetailrpt detail report, which opens in a new main tab. Rows whose sumtype
 * is "05" are refused with a tip instead. When building columns with the sumview option on, it
 * hides the costobject column and shows the WBS columns only when the selected tree node names a
 * WBS.
 */
package kd.macc.pct.report.calc.prjcost.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class PctCostSumRptPlugin extends AbstractPctCostRptPlugin implements HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(PctCostSumRptPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is attached only when a control keyed reportlistap exists, so without it
        // clicks never reach hyperLinkClick.
        ReportList reportList = getControl("reportlistap");
        if (reportList != null) {
            reportList.addHyperClickListener(this);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        ReportList rptList = (ReportList) e.getSource();
        // The row is read from the list's report model by the clicked row index, so every row
        // field used below belongs to the clicked line.
        DynamicObject row = rptList.getReportModel().getRowData(e.getRowIndex());
        Map<String, Object> map = new HashMap<>(16);
        Long projectId = getDynLongId(row.get("project"));
        // Both the focused project and the whole project selection are sent, so the detail report
        // gets the clicked project and the filter scope; the selection is copied into a new
        // ArrayList before going into the map.
        List<Long> projectIdList = new ArrayList<>(getSelectedProjectIds());
        map.put("projects", projectIdList);
        map.put("project", projectId);

        Long wbsId = getDynLongId(row.get("wbs"));
        List<Long> wbsIdList = new ArrayList<>(getSelectedWbsIds());
        map.put("wbsList", wbsIdList);
        map.put("selwbs", wbsId);

        Object sumtype = row.get("sumtype");
        boolean sumview = getModel().getDataEntity().getBoolean("sumview");
        if(sumtype != null && "05".equals(sumtype.toString()) && !sumview){
            sumview = true;
        }
        // A row with sumtype "05" stops here with a tip, so no detail form opens and the remaining
        // map entries are never filled.
        if(sumtype != null && "05".equals(sumtype.toString())){
            getView().showTipNotification(ResManager.loadKDString("总计行不支持明细查询。", "PctCostSumRptPlugin_0", "macc-pct", new Object[0]));
            return;
        }
        map.put("subelement", getDynLongId(row.get("subelement")));
        // posttype is forwarded only when the row holds a String; null or any other type leaves
        // the key out of the map.
        Object posttypeVal = row.get("posttype");
        if(posttypeVal instanceof String) {
            map.put("posttype", posttypeVal);
        }

        // endperiod and the has... flags come from the filter form rather than the row, so every
        // row clicked after one query sends the same values.
        map.put("endperiod",getDynLongId(getModel().getValue("endperiod")) );
        map.put("hasfeetranbill",getModel().getDataEntity().getBoolean("hasfeetranbill") );
        map.put("hascosttranbill",getModel().getDataEntity().getBoolean("hascosttranbill") );
        map.put("hasordercost", getModel().getDataEntity().getBoolean("hasordercost"));
        map.put("hasprojectinv", getModel().getDataEntity().getBoolean("hasprojectinv"));
        map.put("hasstaticcost", getModel().getDataEntity().getBoolean("hasstaticcost"));
        map.put("sumview", sumview);

        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("pct_costdetailrpt");
        // 设置自定义参数
        showParameter.setCustomParams(map);
        //设置显示风格
        showParameter.setHasRight(true);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        rptList.getView().showForm(showParameter);

    }
    /**
     * Turns a field value into an id: null gives 0L, a DynamicObject gives its "id" property, and
     * anything else is cast to Long, so a value of another type throws ClassCastException.
     */
    private Long getDynLongId(Object o){
        if(o == null){
            return 0L;
        }
        if(o instanceof DynamicObject){
            return ((DynamicObject)o).getLong("id");
        }
        return (Long)o;
    }
    @Override
    public void afterCreateColumn(CreateColumnEvent event){
        List<AbstractReportColumn> columns = event.getColumns();
        // sumview is read once per column build; when it is off, no column visibility is changed
        // here.
        boolean sumview = getModel().getDataEntity().getBoolean("sumview");
        for (AbstractReportColumn col : columns) {
            if (col instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) col;
                String key = reportColumn.getFieldKey();
                if(sumview){
                    if("costobject".equals(key)){
                        reportColumn.setHide(true);
                    }
                    if("wbsno".equals(key) || "wbs".equals(key)) {
                        // The selected object is the tree node id, either "root_all" for the
                        // virtual root or a JSON string such as
                        // {"project":10,"wbs":5,"extype":"00"} from the tree plugin.
                        Object param = event.getSelectedObj();
                        String nodeStr = param != null?param.toString():"";
                        boolean viewwbs = true;
                        // No selection or the root node hides the WBS columns; otherwise they stay
                        // visible only when CadEmptyUtils does not report the node's wbs value as
                        // empty.
                        if(nodeStr.isEmpty() || "root_all".equals(nodeStr)){
                            viewwbs = false;
                        }else{
                            // parseObject expects the JSON node-id format; getLongValue returns a
                            // primitive long, boxed here for the emptiness check.
                            JSONObject nodeJson = JSONObject.parseObject(nodeStr);
                            Long nodeWbsId = nodeJson.getLongValue("wbs");
                            if(CadEmptyUtils.isEmpty(nodeWbsId)){
                                viewwbs = false;
                            }
                        }
                        reportColumn.setHide(!viewwbs);
                    }
                }
            }
        }
        // The parent's column handling runs only after the hide flags above are set.
        super.afterCreateColumn(event);
    }
}
