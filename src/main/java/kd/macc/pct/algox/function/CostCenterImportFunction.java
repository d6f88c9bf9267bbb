/*
 * Sums the collected amounts of each group and, when the total is not zero, builds one cost center
 * allocation bill from the group's first row and saves it. The bill links each distinct source
 * record id in a child entry. reduce gathers the total and the ids, emits one marker row, then
 * calls getDynObjFromRow and saves the bill. paramMap supplies an optional period override and the
 * two flags that decide the group and corporate account fields.
 */
package kd.macc.pct.algox.function;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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
 * 按分组汇总归集金额，生成并保存成本中心分配单
 */
public class CostCenterImportFunction extends GroupReduceFunction {
	private static final long serialVersionUID = 1L;
	private static final Log logger = LogFactory.getLog(CostCenterImportFunction.class);

	private RowMeta rowMeta;

	private Map<String, Object> paramMap;

	/**
	 * Holds one integer column; reduce emits 1 for each group that gets a bill, so summing this
	 * column downstream counts the bills.
	 */
	public static RowMeta targetRowMeta = new RowMeta(new Field[] { new Field("row", DataType.IntegerType) });


	public CostCenterImportFunction(RowMeta rowMeta, Map<String, Object> paramMap) {
		this.rowMeta = rowMeta;
		this.paramMap = paramMap;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return targetRowMeta;
	}

	/**
	 * 汇总分组内的金额，金额不为零时生成成本中心分配单并保存。
	 */
	@SuppressWarnings("unused")
	public void reduce(Iterable<RowX> rows, Collector collector) {
		BigDecimal sum = BigDecimal.ZERO;
		// A set, so a source id that appears in several rows gets only one source entry.
		Set<Long> colids = new HashSet<>(16);
		RowX firstRow = null;
		DynamicObject dynObj = null;
		for (RowX row : rows) {
			if (firstRow == null) {
				firstRow = row;
			}
			colids.add(row.getLong(rowMeta.getFieldIndex("id")));
			// Each row needs a non-null totalamount, because BigDecimal.add throws on null.
			sum = sum.add(row.getBigDecimal(rowMeta.getFieldIndex("totalamount")));
		}
		// A zero total, such as rows of +5 and -5 in one group, produces neither a marker row nor
		// a bill.
		if (BigDecimal.ZERO.compareTo(sum) == 0) {
			return;
		}
		if (firstRow == null) {
			return;
		}
		RowX colRow = new RowX(1);
		colRow.set(0, 1);
		// The marker row is collected before the bill is built and saved.
		collector.collect(colRow);
		dynObj = getDynObjFromRow(firstRow, sum, colids);
		logger.info(String.format("成本中心：%1$s,归集金额：%2$s", firstRow.getLong(rowMeta.getFieldIndex("costcenter")), sum));

		SaveServiceHelper.save(new DynamicObject[] { dynObj });
	}

	/**
	 * 根据分组首行构建成本中心分配单
	 */
	private DynamicObject getDynObjFromRow(RowX row, BigDecimal amount, Set<Long> colids) {
		Date date = TimeServiceHelper.now();
		// The current user's id, parsed from the request context string, is recorded as the
		// creator.
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		Long orgId = row.getLong(rowMeta.getFieldIndex("org"));
		// Both flags must be present because they are unboxed below. If both are true, the org and
		// cost account go to grporg and grpcostacccount. If eliminPrice is true and
		// groupCostAccount is false, the cost account goes to cropcostaccount. If eliminPrice is
		// false, all three fields are 0.
		Boolean eliminPrice = (Boolean) paramMap.get("eliminPrice");
		Boolean groupCostAccount = (Boolean) paramMap.get("groupCostAccount");
		DynamicObject costCenterDyn = BusinessDataServiceHelper.newDynamicObject("pct_costcenteralloc");

		costCenterDyn.set("org", orgId);
		costCenterDyn.set("costaccount", row.getLong(rowMeta.getFieldIndex("costaccount")));
		costCenterDyn.set("manuorg", row.getLong(rowMeta.getFieldIndex("manuorg")));
		// A period passed in paramMap overrides the row's period column for every bill.
		if (paramMap.get("periodDy") != null) {
			costCenterDyn.set("period", paramMap.get("periodDy"));
		} else {
			costCenterDyn.set("period", row.getLong(rowMeta.getFieldIndex("period")));
		}
		costCenterDyn.set("costcenter", row.getLong(rowMeta.getFieldIndex("costcenter")));
		// profitcenter is optional in the layout; with false as the second argument, an absent
		// field gives a negative index that the check below skips.
		int profitcenterIndex = rowMeta.getFieldIndex("profitcenter", false);
		if (profitcenterIndex >= 0) {
			costCenterDyn.set("profitcenter", row.getLong(profitcenterIndex));
		}

		costCenterDyn.set("currency", row.getLong(rowMeta.getFieldIndex("currency")));
		costCenterDyn.set("expenseitem", row.getLong(rowMeta.getFieldIndex("expenseitem")));
		costCenterDyn.set("allocmold", "A");
		costCenterDyn.set("amount", amount);
		costCenterDyn.set("costdriver", row.getLong(rowMeta.getFieldIndex("costdriver")));
		costCenterDyn.set("baseunit", row.getLong(rowMeta.getFieldIndex("unit")));
		costCenterDyn.set("grporg",
				eliminPrice.booleanValue() && groupCostAccount.booleanValue() ? orgId.longValue() : 0L);
		costCenterDyn.set("grpcostacccount", eliminPrice.booleanValue() && groupCostAccount.booleanValue()
				? row.getLong(rowMeta.getFieldIndex("costaccount")).longValue() : 0L);
		costCenterDyn.set("cropcostaccount", eliminPrice.booleanValue() && !groupCostAccount.booleanValue()
				? row.getLong(rowMeta.getFieldIndex("costaccount")).longValue() : 0L);
		// Asks the code rule for a single number; when none comes back, a generated string id is
		// used as the bill number.
		String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("pct_costcenteralloc", costCenterDyn,
				orgId.toString(), 1);
		if (batchNumber != null && batchNumber.length > 0) {
			costCenterDyn.set("billno", batchNumber[0]);
		} else {
			costCenterDyn.set("billno", ID.genStringId());
		}

		// allocdim lists field names separated by commas and copies each one by the same name;
		// "projectnumber,wbs" copies both, and a single name copies that one field.
		String allocDim = row.getString(rowMeta.getFieldIndex("allocdim"));
		if (!CadEmptyUtils.isEmpty(allocDim)) {
			String[] split = allocDim.split(",");
			if (split.length > 0) {
				for (String arr : split) {
					if (!CadEmptyUtils.isEmpty(arr)) {
						costCenterDyn.set(arr, row.get(rowMeta.getFieldIndex(arr)));
					}
				}
			}
		} else {
			// With no allocdim, projectnumber and wbs are copied only if the layout has them.
			int projectnumberIndex = rowMeta.getFieldIndex("projectnumber", false);
			int wbsIndex = rowMeta.getFieldIndex("wbs", false);
			if (projectnumberIndex >= 0) {
				costCenterDyn.set("projectnumber", row.get(projectnumberIndex));
			}
			if (wbsIndex >= 0) {
				costCenterDyn.set("wbs", row.get(wbsIndex));
			}
		}

		DynamicObjectCollection srcbillentry = costCenterDyn.getDynamicObjectCollection("srcbillentry");
		int i = 0;
		// Entries follow the set's iteration order and are numbered from 0, one for each distinct
		// source id.
		for (Long id : colids) {
			DynamicObject obj = srcbillentry.addNew();
			obj.set("seq", i++);
			obj.set("srcbill", id);
			obj.set("type", "A");
		}
		costCenterDyn.set("exchdate", row.get(rowMeta.getFieldIndex("exchdate")));
		costCenterDyn.set("posttype", row.get(rowMeta.getFieldIndex("posttype")));
		costCenterDyn.set("billstatus", "A");
		costCenterDyn.set("allocstatus", "0");
		costCenterDyn.set("createtime", date);
		costCenterDyn.set("creator_id", userId);

		return costCenterDyn;
	}
}
