/*
 * Filters each group down to rows whose profitcenter matches pfid, also keeping rows where pfid is
 * null or profitcenter is empty. Kept rows are copied unchanged in rowmeta order. If a non-empty
 * group keeps none, its first row is output once with the fields named in clearField set to null,
 * so the group is not lost. An empty group yields nothing.
 */
package kd.macc.pct.algox.function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 利润中心过滤
 */
public class ProfitCenterFilterFunction  extends ReduceGroupFunction {
	private final RowMeta rowmeta;
	private final Set<String> clearField;

	public ProfitCenterFilterFunction(RowMeta rowmeta,String[] clearField) {
		this.rowmeta = rowmeta;
		this.clearField = new HashSet<>(Arrays.asList(clearField));
	}
	
	@Override
	public Iterator<Object[]> reduce(Iterator<Row> iterator) {
		Row baserow =null,row;
		List<Row> sucrows = new ArrayList<>();
		while (iterator.hasNext()) {
			row = iterator.next();
			Long profitcenter = row.getLong("profitcenter");
			Long pfid = row.getLong("pfid");
			// For example, profitcenter 5 with pfid 5 is kept, and profitcenter 5 with pfid 7 is
			// dropped.
			if (pfid == null || CadEmptyUtils.isEmpty(profitcenter) || pfid.equals(profitcenter)) {
				sucrows.add(row);
			}
			// 记录第一行，全部被过滤时用它输出一条清空指定字段的记录
			if (baserow == null)
				baserow = row;
		}
		int nfield = rowmeta.getFieldCount();
		List<Object[]> objs = new ArrayList<>(sucrows.isEmpty() ? 1 : sucrows.size());

		if (!sucrows.isEmpty()) {
			for (Row row1 : sucrows) {
				Object[] obj = new Object[nfield];
				for (int i = 0; i < nfield; i++) {
					obj[i] = row1.get(i);
				}
				objs.add(obj);
			}
		} else if (baserow != null) {
			Object[] obj = new Object[nfield];
			for (int i = 0; i < nfield; i++) {
				String fieldName = rowmeta.getFieldName(i);
				obj[i] = clearField.contains(fieldName) ? null : baserow.get(i);
			}
			objs.add(obj);
		}

		return objs.iterator();
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowmeta;
	}

}
