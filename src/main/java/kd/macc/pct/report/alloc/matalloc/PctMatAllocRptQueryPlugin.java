/*
 * Connects the material cost allocation report to the report framework. setupCtx reads the
 * parameter bean from the context, marks display columns and appends query filters built from it.
 * buildShowColumn sets hyperlink, zero-display, unit and currency bindings per column.
 * beforeGroupData clears group plans, and transFormAfterGroup registers the price-and-sort step.
 * reportParam is assigned only in setupCtx, so getFixedFilter and transFormAfterGroup rely on
 * setupCtx having run first.
 */
package kd.macc.pct.report.alloc.matalloc;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 物料费用分配表<br/>
 * 
 *
 */
public class PctMatAllocRptQueryPlugin implements IReportDataHandle {

	private final Log logger = LogFactory.getLog(PctMatAllocRptQueryPlugin.class);
	
	/**
	 * Null until setupCtx assigns it from the context.
	 */
	private PctMatAllocRptParam reportParam;
	
	private static final String ALLOC_BILLNO = "allocbillno";
	
	public PctMatAllocRptQueryPlugin() {
	}
	
	@Override
    public void setupCtx(ReportDataCtx ctx) {
		logger.info("物料费用分配报表-开始设置上下文");
        // The bean is looked up under the fully qualified name of its class.
        reportParam = (PctMatAllocRptParam) ctx.getParam(PctMatAllocRptParam.class.getName());
        // 设置需要展示的列
        ctx.getShowKeyCols().add("period");
        // buildShowColumn reads these sets back: qty binding depends on the qty set holding qty,
        // and unit binding depends on the key set holding baseunit.
        ctx.getShowQtyCols().add(ALLOC_BILLNO);
        ctx.getShowQtyCols().add("costobejctnum");
        // 获取界面的过滤参数
        List<QFilter> fixedFs = ctx.getFixedFs();
        // Existing filters are kept and these are appended; if there are none, a new list is set
        // so the conditions still reach the query.
        if (fixedFs == null) {
            // 封装过滤条件
            ctx.setFixedFs(this.getFixedFilter());
        } else {
            fixedFs.addAll(this.getFixedFilter());
        }
    }
	
	/**
	 * Builds one condition per parameter that is not empty; with nothing set, only the posttype
	 * condition can be added.
	 */
	private List<QFilter> getFixedFilter() {
        // 设置基础实体的过滤条件
        List<QFilter> filters = new ArrayList<>(10);
        
        Long orgId=reportParam.getOrgId();
        if (!CadEmptyUtils.isEmpty(orgId)) {
            filters.add(new QFilter("org", "=", orgId));
        }
        
        Long costAccountId=reportParam.getCostAccountId();
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            filters.add(new QFilter("costaccount", "=", costAccountId));
        }
        
        Long beginPeriodId=reportParam.getBeginPeriodId();
        if (!CadEmptyUtils.isEmpty(beginPeriodId)) {
            filters.add(new QFilter("period", ">=", beginPeriodId));
        }
        
        Long endPeriodId=reportParam.getEndPeriodId();
        if (!CadEmptyUtils.isEmpty(endPeriodId)) {
            filters.add(new QFilter("period", "<=", endPeriodId));
        }
        
        List<Long> costCenterIds=reportParam.getCostCenterIds();
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            filters.add(new QFilter("costcenter", "in", costCenterIds));
        }
        
        List<Long> costObjectIds=reportParam.getCostObjectIds();
        if (!CadEmptyUtils.isEmpty(costObjectIds)) {
            filters.add(new QFilter("costobejct", "in", costObjectIds));
        }
        
        List<Long> projectIds=reportParam.getProjectIds();
        if (!CadEmptyUtils.isEmpty(projectIds)) {
            filters.add(new QFilter("project", "in", projectIds));
        }
        
        List<Long> wbsIds=reportParam.getWbsIds();
        if (!CadEmptyUtils.isEmpty(wbsIds)) {
            filters.add(new QFilter("wbs", "in", wbsIds));
        }
        
        String matAllocBillnos=reportParam.getMatAllocBillnos();
        if (!CadEmptyUtils.isEmpty(matAllocBillnos)) {
        	// "A001,A002" becomes an in-filter on A001 and A002; spaces around the commas are
        	// kept.
        	String [] billnosArray=matAllocBillnos.split(",");
            filters.add(new QFilter(ALLOC_BILLNO, "in", billnosArray));
        }
        
        List<Long> materialIds=reportParam.getMaterialIds();
        if (!CadEmptyUtils.isEmpty(materialIds)) {
            filters.add(new QFilter("material", "in", materialIds));
        }
        
        // The bean starts with includeStatistical false, so by default only REAL postings are
        // queried.
        if (!reportParam.isIncludeStatistical()) {
            filters.add(new QFilter("posttype", "=", "REAL"));
        }
        return filters;
	}
	

    /**
     * Only flags on the given columns change, and the same list is returned.
     */
    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
		logger.info("物料费用分配报表-配置列显示");
        // 转换静态字段的显示样式和联动关系等
        Set<String> showQtyCols = ctx.getShowQtyCols();
        for (AbstractReportColumn col : cols) {
        	// The cast requires every column to be a ReportColumn; any other subtype throws
        	// ClassCastException.
        	ReportColumn repCol = (ReportColumn) col;
        	String fieldKey = repCol.getFieldKey();
        	//分配单号增加超链接
        	if ("allocbillno".equals(fieldKey)) {
                repCol.setHyperlink(true);
            }
        	//数量字段绑定基础单位
            if ("qty".equals(fieldKey) && showQtyCols.contains(fieldKey)) {
                repCol.setZeroShow(false);
                if (ctx.getShowKeyCols().contains("baseunit")) {
                    repCol.setMeasureUnitField("baseunit");
                }
            }
            //金额、单价字段取本位币字段进行绑定
            if ("price".equals(fieldKey) || "amount".equals(fieldKey)) {
                repCol.setZeroShow(false);
                // Currency is bound only when the field type is amount or price as well, not by
                // key alone.
                if ("amount".equals(repCol.getFieldType()) || "price".equals(repCol.getFieldType())) {
                    repCol.setCurrencyField("currency");
                }
            }
            //项目本位币字段进行绑定
            if ("projectamt".equals(fieldKey)) {
                repCol.setZeroShow(false);
                // projectamt is tied to projectcny instead of currency, and only for amount-typed
                // columns.
                if ("amount".equals(repCol.getFieldType())) {
                    repCol.setCurrencyField("projectcny");
                }
            }
        }
        return cols;
    }
    
    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
    	// Only logs; no transform is added after union.
    	logger.info("union数据源时，添加关联数据");
    }

    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        IReportDataHandle.super.beforeGroupData(ctx);
        // The default handling runs first, and its group plans are then replaced with null.
        ctx.setGroupPlans(null);
    }
    
    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		logger.info("group完成后执行数据转换-计算单价");
        // Price calculation and sorting run after grouping, with the precision taken from
        // reportParam.
        transCollector.add(new PctMatAllocHandleGroupRow(reportParam, ctx));
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
		// Only logs; the final data is not altered.
		logger.info("生成最终的数据包后，执行的数据转换");
    }
    
}
