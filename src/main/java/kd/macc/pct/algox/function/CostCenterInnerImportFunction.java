/*
 * Turns each group of cost-center expense rows into one saved pct_costcenterinalloc document.
 * reduce sums totalamount over the group and skips groups whose sum is zero. Otherwise it emits
 * one marker row and passes the first row and the sum to getDynObjFromRow. That method copies
 * header and entry fields by name through rowMeta and fills in status fields. Only the first row's
 * header values are read, so the other rows contribute only their totalamount. paramMap, set in
 * the constructor, supplies the eliminPrice and groupCostAccount flags and an optional periodDy
 * that replaces the row's period.
 */
package kd.macc.pct.algox.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 导入数据，把分录转成单据
 * 
 */

public class CostCenterInnerImportFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	// 日志
	private static final Log logger = LogFactory.getLog(CostCenterInnerImportFunction.class);
	// rowMeta
	private RowMeta rowMeta = null;
	/**
	 * Read by key in getDynObjFromRow: eliminPrice and groupCostAccount as Booleans, and periodDy
	 * as the period value.
	 */
	private Map<String, Object> paramMap = null;
	/**
	 * 最后返回的结果集对象，每个分组只输出一个rowX
	 */
	public static RowMeta targetRowMeta = new RowMeta(
			new Field[] { new Field("row", DataType.IntegerType)});

	public CostCenterInnerImportFunction(RowMeta rowMeta, Map<String, Object> param) {
		super();
		this.rowMeta = rowMeta;
		this.paramMap = param;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return CostCenterInnerImportFunction.targetRowMeta;
	}

	/***
	 * 算法逻辑，每个分组产生一个成本中心内部分摊单据并保存
	 * 
	 * @param rows
	 */
	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		// 金额
		BigDecimal sum = BigDecimal.ZERO;
		RowX firstRow = null;
		Map<String, BigDecimal> expAmtMap = new HashMap<>();
		DynamicObject dynObj = null;
		// Header fields are taken from whichever row comes first; every row adds its totalamount
		// to the group sum.
		for (RowX row : rows) {
			if (firstRow == null)
				firstRow = row;
			String type = row.getString(rowMeta.getFieldIndex("type"));
			Long expenseitem = row.getLong(rowMeta.getFieldIndex("expenseitem"));
			BigDecimal totalamount = row.getBigDecimal(rowMeta.getFieldIndex("totalamount"));
			String key = String.format("%s@%s", type, expenseitem);
			if (expAmtMap.containsKey(key)) {
				expAmtMap.put(key, expAmtMap.get(key).add(totalamount));
			} else {
				expAmtMap.put(key, totalamount);
			}
			sum = sum.add(totalamount);
		}
		// 分摊金额为零，直接返回
		if (BigDecimal.ZERO.compareTo(sum) == 0)
			return;
		if (firstRow == null)
			return;

		// Each group that reaches this point emits exactly one row holding 1, matching
		// targetRowMeta. The row is collected before the document is built and saved.
		RowX colRow = new RowX(1);
		colRow.set(0, 1);
		collector.collect(colRow);

		// 成本原始单据
		dynObj = getDynObjFromRow(firstRow, sum);
		logger.info(String.format("成本中心：%1$s,归集金额：%2$s",
				firstRow.getLong(rowMeta.getFieldIndex("costcenter")), sum));
		// Saved one document per call, inside reduce, so each group is persisted as it is reduced.
		SaveServiceHelper.save(new DynamicObject[] { dynObj });

	}

	/**
	 * 从算法的Row转换成DynamicObject
	 * 
	 * @param row
	 * @return
	 */
	private DynamicObject getDynObjFromRow(RowX row, BigDecimal amount) {

		// The same time and current user stamp every create, allocation and audit field below.
		Date date = TimeServiceHelper.now();
		Long userId = RequestContext.get().getCurrUserId();
		Boolean eliminPrice = (Boolean) paramMap.get("eliminPrice");
		Boolean groupCostAccount = (Boolean) paramMap.get("groupCostAccount");

		DynamicObject innerCSDyn = BusinessDataServiceHelper.newDynamicObject("pct_costcenterinalloc");
		Long orgId = row.getLong(rowMeta.getFieldIndex("org"));
		innerCSDyn.set("org", orgId);
		innerCSDyn.set("costaccount", row.getLong(rowMeta.getFieldIndex("costaccount")));
		innerCSDyn.set("manuorg", row.getLong(rowMeta.getFieldIndex("manuorg")));
		// 会计期间优先取参数中的期间，否则取行上的期间
		if (paramMap.get("periodDy") != null) {
			innerCSDyn.set("period", paramMap.get("periodDy"));
		} else {
			innerCSDyn.set("period", row.getLong(rowMeta.getFieldIndex("period")));
		}

		// 分摊模型:分摊模型默认为直接分摊，字典的取值为D 直接分摊
		innerCSDyn.set("allocmold", "D");
		innerCSDyn.set("benefcostcenter", row.getLong(rowMeta.getFieldIndex("costcenter")));
		// 利润中心是否启用， 未启用就不写入利润中心
		int profitcenterIndex = rowMeta.getFieldIndex("profitcenter", false);
		// getFieldIndex with false yields a negative index when the column is absent, so the
		// profit center is written only when the dataset carries it.
		if (profitcenterIndex >= 0)
			innerCSDyn.set("profitcenter", row.getLong(profitcenterIndex));
		innerCSDyn.set("currency", row.getLong(rowMeta.getFieldIndex("currency")));
		innerCSDyn.set("costdriver", row.getLong(rowMeta.getFieldIndex("costdriver")));
		innerCSDyn.set("element", row.getLong(rowMeta.getFieldIndex("element")));
		innerCSDyn.set("subelement", row.getLong(rowMeta.getFieldIndex("subelement")));
		// 按组织和核算体系，判断核算科目来源，分别赋值给各个组织和核算科目
		innerCSDyn.set("grporg", (eliminPrice && groupCostAccount) ? orgId : 0L);
		// Together with grporg above: when eliminPrice and groupCostAccount are both true, org and
		// cost account go to grporg and grpcostacccount. When only eliminPrice is true, the cost
		// account goes to cropcostaccount. Otherwise all three are 0.
		innerCSDyn.set("grpcostacccount", (eliminPrice && groupCostAccount)
				? row.getLong(rowMeta.getFieldIndex("costaccount")) : 0L);
		innerCSDyn.set("cropcostaccount", (eliminPrice && !groupCostAccount)
				? row.getLong(rowMeta.getFieldIndex("costaccount")) : 0L);

		// The code rule is asked for one number for this org. If it returns nothing, a generated
		// string id is used so billno is never left unset.
		String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("pct_costcenterinalloc", innerCSDyn,
				orgId.toString(), 1);
		if (batchNumber != null && batchNumber.length > 0) {
			innerCSDyn.set("billno", batchNumber[0]);
		} else {
			// 单据编号
			innerCSDyn.set("billno", ID.genStringId());
		}
		innerCSDyn.set("allocexpenseitem", row.getLong(rowMeta.getFieldIndex("expenseitem")));
		// 分摊金额
		innerCSDyn.set("amount", amount);
		DynamicObjectCollection entryentity = innerCSDyn.getDynamicObjectCollection("entryentity");
		DynamicObject obj = entryentity.addNew();
		obj.set("seq", 1);
		// allocdim holds a comma-separated list of row column names that are copied onto the
		// single entry line.
		String allocDim = row.getString(rowMeta.getFieldIndex("allocdim"));
		// 分摊维度字段 作为分录汇总条件也作为数据捞取的条件，所以没属性都有。
		// 分摊维度为空 使用项目和WBS
		if (!CadEmptyUtils.isEmpty(allocDim)) {
			String[] split = allocDim.split(",");
			if (split != null && split.length > 0) {
				for (String field : split) {
					// Blank names and profitcenter are skipped, profitcenter because it is already
					// set on the header. Names missing from rowMeta are skipped instead of
					// throwing.
					if (!CadEmptyUtils.isEmpty(field) && !"profitcenter".equals(field)
							&& rowMeta.getFieldIndex(field, false) >= 0) {
						obj.set(field, row.get(rowMeta.getFieldIndex(field)));
					}
				}
			}
		} else {
			// With no allocdim, the entry falls back to project number and WBS.
			obj.set("projectnumber", row.get(rowMeta.getFieldIndex("projectnumber")));
			obj.set("wbs", row.get(rowMeta.getFieldIndex("wbs")));
		}
		obj.set("projectcny", row.get(rowMeta.getFieldIndex("projectcny")));
		obj.set("exratetable", row.get(rowMeta.getFieldIndex("exratetable")));
		Object exchrate = row.get(rowMeta.getFieldIndex("exchrate"));
		obj.set("exchrate", exchrate);
		obj.set("convermethod", row.get(rowMeta.getFieldIndex("convermethod")));

		// A positive costobject makes the document directly allocated and audited (billstatus C,
		// allocstatus 1, alloctype 1). A null or non-positive one leaves it in creation state and
		// unallocated (A, 0).
		Long costobjectId = row.getLong(rowMeta.getFieldIndex("costobject"));
		// 成本对象大于 0 就直接分摊到成本对象,状态为已审核;分摊结果为已分摊,分摊类型为归集
		if (costobjectId != null && costobjectId > 0) {
			// projectamt is amount times exchrate, rounded half up at amount's scale. For example,
			// 100.00 at rate 6.5 gives 650.00, and a null amount or rate gives zero.
			obj.set("costobject", costobjectId);
			// 原币分摊金额
			obj.set("allocamt", amount);
			// 本位币分摊金额
			obj.set("projectamt", (amount == null || exchrate == null) ? BigDecimal.ZERO
					: amount.multiply((BigDecimal) exchrate).setScale(amount.scale(), RoundingMode.HALF_UP));
			innerCSDyn.set("billstatus", "C");
			innerCSDyn.set("allocstatus", "1"); // 1-已分摊
			innerCSDyn.set("alloctype", "1"); // 1-归集
			innerCSDyn.set("allocor", userId);
			innerCSDyn.set("alloctime", date);
			innerCSDyn.set("createtime", date);
			innerCSDyn.set("creator_id", userId);
			innerCSDyn.set("auditor", userId);
			innerCSDyn.set("auditdate", date);
			innerCSDyn.set("directalloc", true);

			// pfid is optional as well; isotherprofitcenter is written only when both pfid and
			// profitcenter columns exist.
			int pfidIndex = rowMeta.getFieldIndex("pfid", false);
			// 利润中心多组织启用 且 有利润中心
			if (pfidIndex >= 0 && profitcenterIndex >= 0) {
				Long profitcenterId = row.getLong(profitcenterIndex);
				Long pfid = row.getLong(pfidIndex);
				boolean isotherprofitcenter = false;
				// For example, profitcenter 5 with pfid 7 gives true. An empty profit center gives
				// false, and a null pfid with a set profit center gives true.
				if (!CadEmptyUtils.isEmpty(profitcenterId)
						&& !profitcenterId.equals(pfid)) {
					isotherprofitcenter = true;
				}
				innerCSDyn.set("isotherprofitcenter", isotherprofitcenter);
			}
			// 已审核状态，成本动因为空
			innerCSDyn.set("costdriver", 0L);
		} else {
			// 单据状态，创建状态
			innerCSDyn.set("billstatus", "A");
			// 分摊状态:未分摊
			innerCSDyn.set("allocstatus", "0");
			innerCSDyn.set("createtime", date);
			innerCSDyn.set("creator_id", userId);
		}
		// Source references come from the first row: id becomes expbillid and type becomes
		// srctype.
		innerCSDyn.set("exchdate", row.get(rowMeta.getFieldIndex("exchdate")));
		innerCSDyn.set("posttype", row.get(rowMeta.getFieldIndex("posttype")));
		// 来源单据ID
		innerCSDyn.set("expbillid", row.getLong(rowMeta.getFieldIndex("id")));
		innerCSDyn.set("srctype", row.get(rowMeta.getFieldIndex("type")));

		return innerCSDyn;
	}

}
