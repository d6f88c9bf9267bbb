/*
 * Bridges algox DataSetX rows into an in-memory algo DataSet and lines up the columns of two
 * DataSetX before a union. getDsFromAlgoxRows buffers every RowX's values and builds a DataSet
 * from the given RowMeta, sorting it only when an order is given. The union helpers project or pad
 * the second dataset onto the first dataset's field names and order, because union matches columns
 * by position. Missing columns get per-type defaults.
 */
package kd.macc.pct.algox.utils;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;

public class DatSetXUtils {

	/**
	 * 从 Iterable<RowX> 获取 ds
	 *
	 * @param rows
	 * @param orderArr
	 * @param rowMeta
	 * @return
	 */
	public static DataSet getDsFromAlgoxRows(Iterable<RowX> rows, String[] orderArr, RowMeta rowMeta) {
		// Every row is held in memory before the DataSet is built, and each values array must
		// match rowMeta in count and order.
		List<Object[]> dataList = new ArrayList<>(10);
		for (RowX row : rows) {
			Object[] values = row.values();
			dataList.add(values);
		}
		DataSet ds = Algo.create("kd.macc.cad.algox.utils.DatSetXUtils.DatSetXUtils").createDataSet(dataList.iterator(), rowMeta);
		// A null orderArr returns the rows unsorted, in iteration order.
		if (orderArr == null) {
			return ds;
		}

		return ds.orderBy(orderArr);
	}

    /**
	 * union操作
	 * @param dataSetX
	 * @param dataSetXOther
	 * @return
	 */
	public static DataSetX union(DataSetX dataSetX,DataSetX dataSetXOther){
		// Projects the second dataset onto the first's field names in the first's order, so it
		// must contain each of them; its extra fields are dropped.
		dataSetXOther = dataSetXOther.select(dataSetX.getRowMeta().getFieldNames());
		dataSetX = dataSetX.union(dataSetXOther);
		return dataSetX;
	}
	
    /**
     * 
     * Desc 在字段不一致时union这两个dataSet, 并将不同字段设置为默认值
     * @param dataSet1
     * @param dataSet2
     * @return
     */
    public static DataSetX unionIfRowDiff(DataSetX dataSet1, DataSetX dataSet2) {
    	String [] fieldNames1 = dataSet1.getRowMeta().getFieldNames();
    	String [] fieldNames2 = dataSet2.getRowMeta().getFieldNames();
    	// Fast path: the same names in the same order are unioned directly; the same names in
    	// another order fall through and are reordered by the select below.
    	if(fieldNames1.length==fieldNames2.length) {
    		boolean sameOrder = true;
    		for(int i=0;i<fieldNames1.length;i++) {
    			if(!fieldNames1[i].equals(fieldNames2[i])) {
    				sameOrder = false;
    				break;
    			}
    		}
    		//相同则直接返回
    		if(sameOrder)
    			return dataSet1.union(dataSet2);
    	}
    	    	
    	List<Field> srcFileds = Lists.newArrayList(dataSet1.getRowMeta().getFields());
		List<Field> destFields = Lists.newArrayList(dataSet2.getRowMeta().getFields());
		
		// removeAll uses Field.equals, which leaves the fields of dataSet1 that dataSet2 lacks;
		// fields found only in dataSet2 are dropped later by the select.
		srcFileds.removeAll(destFields);
		Object[] values = new Object[srcFileds.size()];
		// Defaults: zero for the numeric types, false for boolean, a single space for string and
		// the current time for timestamp; any other type stays null. For example, a missing
		// BigDecimal field and a missing String field give [0, " "].
		for(int i=0;i<srcFileds.size();i++) {
			DataType dt =  srcFileds.get(i).getDataType();
			if(dt.equals(DataType.BigDecimalType)) {
				values[i] = BigDecimal.ZERO;
			} else if(dt.equals(DataType.BooleanType)) {
				values[i] = false;
			} else if(dt.equals(DataType.DoubleType)) {
				values[i] = 0d;
			} else if(dt.equals(DataType.IntegerType)) {
				values[i] = 0;
			} else if(dt.equals(DataType.LongType)) {
				values[i] = 0L;
			} else if(dt.equals(DataType.StringType)) {
				values[i] = " ";
			} else if(dt.equals(DataType.TimestampType)) {
				values[i] = new Date();
			} 
		}
		// 不相同添加字段
		if(srcFileds.size()>0)
			dataSet2 = dataSet2.addFields(srcFileds.toArray(new Field[0]), values);
		// Reordering to dataSet1's field order is needed because union pairs columns by position.
		dataSet2 = dataSet2.select(dataSet1.getRowMeta().getFieldNames());
		dataSet1 = dataSet1.union(dataSet2);

		return dataSet1;
    }

	/**
	 * 
	 * Desc 为dataSet2补齐dataSet1中缺少的字段并设置为默认值, 按dataSet1的字段顺序返回dataSet2
	 * @param dataSet1
	 * @param dataSet2
	 * @return
	 */
	public static DataSetX addIfRowDiff(DataSetX dataSet1, DataSetX dataSet2) {

		// Same padding as unionIfRowDiff but without the union: it returns dataSet2 holding
		// exactly dataSet1's fields in dataSet1's order.
		List<Field> srcFileds = Lists.newArrayList(dataSet1.getRowMeta().getFields());
		List<Field> destFields = Lists.newArrayList(dataSet2.getRowMeta().getFields());

		srcFileds.removeAll(destFields);
		Object[] values = new Object[srcFileds.size()];
		for(int i=0;i<srcFileds.size();i++) {
			DataType dt =  srcFileds.get(i).getDataType();
			if(dt.equals(DataType.BigDecimalType)) {
				values[i] = BigDecimal.ZERO;
			} else if(dt.equals(DataType.BooleanType)) {
				values[i] = false;
			} else if(dt.equals(DataType.DoubleType)) {
				values[i] = 0d;
			} else if(dt.equals(DataType.IntegerType)) {
				values[i] = 0;
			} else if(dt.equals(DataType.LongType)) {
				values[i] = 0L;
			} else if(dt.equals(DataType.StringType)) {
				values[i] = " ";
			} else if(dt.equals(DataType.TimestampType)) {
				values[i] = new Date();
			}
		}
		// 不相同添加字段
		if(srcFileds.size()>0)
			dataSet2 = dataSet2.addFields(srcFileds.toArray(new Field[0]), values);
		dataSet2 = dataSet2.select(dataSet1.getRowMeta().getFieldNames());
		return dataSet2;
	}
}
