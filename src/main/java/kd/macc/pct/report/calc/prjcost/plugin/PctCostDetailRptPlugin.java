/*
 * Detail report plugin that adds drill-through and preset-filter handling to the base project cost
 * report. Clicking a hyperlink in the report list maps the row's billtype to a bill entity, finds
 * that bill by billno and opens it read-only in a new tab. After binding, custom show parameters
 * can fill projects, WBS, end period, subject, flags and post type, and the report searches by
 * itself when a project was given and no default filter scheme exists. Changing any main filter
 * field clears the three drill fields qposttype, qsubelement and selwbs.
 */
package kd.macc.pct.report.calc.prjcost.plugin;

import com.alibaba.fastjson.JSONArray;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.filter.FilterSchemeService;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 工程项目成本明细表插件
 */
public class PctCostDetailRptPlugin extends AbstractPctCostRptPlugin implements HyperLinkClickListener {

	/**
	 * Used only by getDefaultfilterScheme to record a failed lookup.
	 */
	private static final Log logger = LogFactory.getLog(PctCostDetailRptPlugin.class);
	
	/**
	 * 注册qsubelement(费用科目)的beforeF7Select监听 和 reportlistap(报表列表)的hyperClick监听
	 */
	@Override
	public void registerListener(EventObject e) {
		// Unlike the base fields, these two controls are null-checked, so forms without them still
		// work.
		super.registerListener(e);
		BasedataEdit qsubelementInput = this.getControl("qsubelement");
		if (qsubelementInput != null) {
			qsubelementInput.addBeforeF7SelectListener(this);
		}
		ReportList reportList = this.getControl("reportlistap");
		if (reportList != null) {
			reportList.addHyperClickListener(this);
		}
	}
	
	/**
	 * 超链接点击：根据'类型'取得单据实体标识，按单据编号查到单据后以查看状态打开
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent e) {
	    // Every step can end the click silently: a missing row, an unmapped billtype, an empty
	    // billno, or no bill with that number.
	    ReportList rptList = (ReportList) e.getSource();
	    DynamicObject row = rptList.getReportModel().getRowData(e.getRowIndex());
	    if (row == null) {
	        return;
	    }

	    String billtype = row.getString("billtype");
	    String formId = resolveFormId(billtype);
	    if (formId == null) {
	        return;
	    }

	    String billno = row.getString("billno");
	    if (CadEmptyUtils.isEmpty(billno)) {
	        return;
	    }
	    // Only the first bill found with the given billno is opened.
	    DynamicObject bill = QueryServiceHelper.queryOne(
	        formId, "id", new QFilter[] {new QFilter("billno", "=", billno)});
	    if (bill == null) {
	        return;
	    }

	    BillShowParameter showParameter = new BillShowParameter();
	    showParameter.setFormId(formId);
	    showParameter.setPkId(bill.getLong("id"));
	    showParameter.setStatus(OperationStatus.VIEW);
	    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

	    this.getView().showForm(showParameter);
	}

	/**
	 * 单据类型映射为单据实体标识，未映射的类型返回null
	 */
	private String resolveFormId(String billtype) {
	    // Most types map to an entity of the same name. Both fee-transfer directions, in and out,
	    // open the single pct_feetransresult entity.
	    if (billtype == null) {
	        return null;
	    }
	    switch (billtype) {
	        case "pct_matalloc":
	        	return "pct_matalloc";
	        case "pct_costcenterinalloc":
	            return "pct_costcenterinalloc";
	        case "pct_init":
	            return "pct_init";
	        case "pct_feetransresult_in":
	        case "pct_feetransresult_out":
	            return "pct_feetransresult";
	        case "pct_mfgfee":
	            return "pct_mfgfee";
	        default:
	            return null;
	    }
	}
	
	/**
	 * 界面数据加载完成 时触发
	 * 1. 解析自定义参数，实参赋值给form表单各字段
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Custom params come from whoever opened this form. With no params the form keeps its own
		// defaults. With params but no project key, sumview is hidden and nothing is filled.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Without custom params the form keeps its own defaults. With params but no project key,
		// sumview is hidden and no field is filled.
		if (customParams == null || customParams.isEmpty()) {
			return;
		}
		if (!customParams.containsKey("mulproject") && !customParams.containsKey("project")
				&& !customParams.containsKey("projects")) {
			this.getView().setVisible(false, "sumview");
			return;
		}
		this.getModel().beginInit();
		// 单值、多值项目
		Object projectParam = customParams.get("project");
		// A single project id under "project" takes priority. A JSONArray under "projects" is used
		// only when "project" gives no usable id; for example, project 100L sets mulproject to
		// [100].
		Long projectId = getLongVal(projectParam);
		Object projectsParam = customParams.get("projects");
		boolean setProject = false;
		if (!CadEmptyUtils.isEmpty(projectId)) {
			this.getModel().setValue("mulproject", new Object[]{projectId});
			setProject = true;
		} else if (projectsParam instanceof JSONArray) {
			JSONArray projectList = (JSONArray) projectsParam;
			if (!projectList.isEmpty()) {
				this.getModel().setValue("mulproject", projectList.toArray());
				setProject = true;
			}
		}
		
		// rowProjectId用于过滤WBS
		Long rowProjectId = getLongVal(customParams.get("project"));
		
		Long selwbsId = getLongVal(customParams.get("selwbs"));
		if (!CadEmptyUtils.isEmpty(selwbsId)) {
			this.getModel().setValue("selwbs", selwbsId);
		}
		
		// 多值WBS
		// 只设置属于rowProjectId的WBS
		Set<Long> wbsListSet = new LinkedHashSet<>();
		// Ids are collected in order and deduplicated. When a row project is known they are
		// replaced by the bd_wbs ids that also belong to it, taken in query-result order; for
		// example, a wbsList of [5,6,5] with 6 under another project becomes {5}.
		Object wbsListParam = customParams.get("wbsList");
		if (wbsListParam instanceof Collection) {
			for (Object o : (Collection<?>) wbsListParam) {
				Long id = getLongVal(o);
				if (!CadEmptyUtils.isEmpty(id)) {
					wbsListSet.add(id);
				}
			}
		}
		if (!CadEmptyUtils.isEmpty(rowProjectId) && !wbsListSet.isEmpty()) {
			DynamicObjectCollection wbsRes = QueryServiceHelper.query(
					"bd_wbs",
					"id",
					new QFilter[] {
							new QFilter("id", "in", wbsListSet),
							new QFilter("project", "=", rowProjectId)
					});
			Set<Long> filtered = new LinkedHashSet<>();
			for (DynamicObject row : wbsRes) {
				filtered.add(row.getLong("id"));
			}
			wbsListSet = filtered;
		}
		if (!wbsListSet.isEmpty()) {
			// If filtering leaves no WBS, mulwbs is left as it was.
			this.getModel().setValue("mulwbs", wbsListSet.toArray());
		}
		
		// endperiod	结束期间
		Long endperiodId = getLongVal(customParams.get("endperiod"));
		if (!CadEmptyUtils.isEmpty(endperiodId)) {
			this.getModel().setValue("endperiod", endperiodId);
		}
		
		// qsubelement	费用科目
		Long subelementId = getLongVal(customParams.get("subelement"));
		if (!CadEmptyUtils.isEmpty(subelementId)) {
			this.getModel().setValue("qsubelement", subelementId);
		}
		
		// Each key is copied as-is into the field of the same name, and only when present.
		setIfNotNull(customParams, "hasfeetranbill");
		setIfNotNull(customParams, "hascosttranbill");
		setIfNotNull(customParams, "hasordercost");
		setIfNotNull(customParams, "hasprojectinv");
		setIfNotNull(customParams, "hasstaticcost");
		setIfNotNull(customParams, "sumview");
		this.getModel().endInit();
		
		// 在endInit之后设置qposttype
		Object posttypeParam = customParams.get("posttype");
		if (posttypeParam instanceof String && !((String) posttypeParam).isEmpty()) {
			this.getModel().setValue("qposttype", posttypeParam);
		}
		
		// 更新视图
		this.getView().updateView("mulproject");
		this.getView().updateView("mulwbs");
		this.getView().updateView("selwbs");
		this.getView().updateView("endperiod");
		this.getView().updateView("qsubelement");
		this.getView().updateView("hasfeetranbill");
		this.getView().updateView("hascosttranbill");
		this.getView().updateView("hasordercost");
		this.getView().updateView("hasprojectinv");
		this.getView().updateView("hasstaticcost");
		this.getView().updateView("sumview");
		this.getView().updateView("qposttype");
		
		// 无默认检索方案且已设置项目时执行搜索
		if (this.getDefaultfilterScheme(this.getView()) == null && setProject) {
			ReportFilter filter = this.getControl("reportfilterap");
			filter.search();
		}
	}
	
	/**
	 * 清除qposttype、qsubelement、selwbs字段的值。
	 */
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
		// super handles mulproject first, clearing WBS and end period and re-defaulting the
		// period. The fall-through cases below then clear the drill-level fields for every main
		// filter change.
		super.propertyChanged(e);
		String fieldName = e.getProperty().getName();
		switch (fieldName) {
		case "mulproject":
		case "mulwbs":
		case "endperiod":
		case "hasfeetranbill":
			//费用转运
		case "hascosttranbill":
			//成本转运
		case "hasordercost":
			//工序成本
		case "hasprojectinv":
			//项目实物资产
		case "hasstaticcost":
			//静态费用分摊
		case "sumview":
			//合计行
			this.getModel().setValue("qposttype", "");
			this.getModel().setValue("qsubelement", null);
			this.getModel().setValue("selwbs", null);
			break;
		default:
			break;
		}
		
    }
	
	/**
	 * 获取报表过滤面板的默认检索方案，获取失败时返回null
	 */
	public static FilterScheme getDefaultfilterScheme (IReportView view) {
        try {
            // The cast fails for any view that is not a ReportView; that failure is caught below
            // and null is returned.
            ReportView reportview = (ReportView)view;
            ReportFilter custCont = reportview.getCustomFilterContainer();
            // getSchemeList on ReportFilter is reached through reflection and made accessible,
            // then called on the form's filter container to get all schemes, and the default is
            // chosen from them.
            Method privateMethod = ReflectionUtils.findMethod(ReportFilter.class , "getSchemeList");
            if (privateMethod == null) {
                return null;
            }
            // 设置私有方法可访问 
            AccessibleObject.setAccessible(new AccessibleObject[] {privateMethod}, true);
            @SuppressWarnings("unchecked")
            List<FilterScheme> schemeList = (List<FilterScheme>) privateMethod.invoke(custCont);
            return FilterSchemeService.getDefaultSchemeFromAll(schemeList);
        } catch (Throwable e) {
            // Any Throwable is only logged, so callers cannot tell a failed lookup from having no
            // default scheme.
            logger.error("getDefaultfilterScheme error -> {}", e.getMessage());
            return null;
        }
    }
	
	/**
	 * Map取值不空时安全设置字段值
	 *
	 * @param params
	 * @param key
	 */
	private void setIfNotNull(Map<String, Object> params, String key) {
		// The map key doubles as the model field name.
		Object value = params.get(key);
		if (value != null) {
			this.getModel().setValue(key, value);
		}
	}
	
	/**
	 * 安全的long值取值（params来源: customParams）
	 * 仅处理Long、Integer类型
	 * @param param
	 * @return 默认值=0L
	 */
	private Long getLongVal(Object param) {
		// Integer values are widened to long. Anything else, including null, strings and other
		// number types, gives 0L, so the result is never null.
		if (param instanceof Long || param instanceof Integer) {
			return ((Number) param).longValue();
		}
		return 0L;
	}
}
