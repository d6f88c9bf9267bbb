/*
 * Helpers for the platform's distributed record sets (DataSetX). Some union two sets by first
 * aligning the second set's columns to the first's, filling missing columns with typed defaults.
 * Others copy named values between rows, turn collected rows back into an ordered DataSet, add
 * zero or default columns, and group rows while chaining sum, max and min aggregates. Every method
 * returns a new or derived set, and callers must keep using the returned value.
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
import kd.bos.algox.Grouper;
import kd.bos.algox.RowX;
import kd.bos.exception.KDBizException;

public class DataSetXHelper {
    /**
     * 连接两个记录集,第二个记录集按第一个记录集的字段选取后合并
     */
    public static DataSetX union(DataSetX dataSet1, DataSetX dataSet2){
        // The second set is reduced and reordered to the first set's field names so that the union
        // lines up column by column. Any field the second set lacks makes the select fail.
        dataSet2= dataSet2.select(dataSet1.getRowMeta().getFieldNames());
       dataSet1= dataSet1.union(dataSet2);
        return dataSet1;
    }

    /**
     *  连接两个记录集,并允许两个记录集的fields不同,缺少的字段用 0/false/当前时间补充
     *  如果有字段为String类型的，设置为默认值 " "
     */
    public static DataSetX unionIfRowDiff(DataSetX dataSet1, DataSetX dataSet2){
         return unionIfRowDiff(dataSet1,dataSet2,null);

    }
    /**
     * 如果有字段为String类型的，设置为默认值""
     */
    public static DataSetX unionIfRowDiffStrDefaultEmpty(DataSetX dataSet1, DataSetX dataSet2){
        return unionIfRowDiff(dataSet1,dataSet2,"");

    }

    /**
     * The string defaults are as follows: null gives a single space, and any other value is used
     * as given.
     */
    public static DataSetX unionIfRowDiff(DataSetX dataSet1, DataSetX dataSet2,String defaultString){
        List<Field> srcFileds = Lists.newArrayList(dataSet1.getRowMeta().getFields());
        List<Field> destFields=Lists.newArrayList(dataSet2.getRowMeta().getFields());
        // After this step, srcFileds holds only the first set's fields that are absent from the
        // second set, compared by Field equality.
        srcFileds.removeAll(destFields);
        // Each missing field gets a zero-like default chosen by its type. Types not matched below
        // keep a null default. For example, if the first set has a, b (BigDecimal) and c (String),
        // and the second has only a, then b becomes 0 and c becomes " ", or defaultString.
        Object[] values= new Object[srcFileds.size()];
        for (int i=0;i<srcFileds.size();i++){
            DataType dt=srcFileds.get(i).getDataType();
            if (dt.equals(DataType.BigDecimalType)){
                values[i]=BigDecimal.ZERO;
            }else if (dt.equals(DataType.BooleanType)){
                values[i]=false;
            }else if (dt.equals(DataType.DoubleType)){
                values[i]=0.0;
            }else if (dt.equals(DataType.IntegerType)){
                values[i]=0;
            }else if (dt.equals(DataType.LongType)){
                values[i]=0L;
            }else if (dt.equals(DataType.StringType)){
                if (defaultString!=null){
                    values[i] = defaultString;
                }else {
                    values[i]=" ";
                }
            }else if (dt.equals(DataType.TimestampType)){
                // Timestamp columns are filled with the time at which this method runs, shared by
                // all added rows.
                values[i]=new Date();
            }
        }
        if (srcFileds.size()>0){
            dataSet2=dataSet2.addFields(srcFileds.toArray(new Field[0]),values);

        }
        // Fields that exist only in the second set are dropped here, and the columns are reordered
        // to the first set's order.
        dataSet2= dataSet2.select(dataSet1.getRowMeta().getFieldNames());
        dataSet1= dataSet1.union(dataSet2);
        return dataSet1;
    }
    /*
     * 根据字段名从源行中获取字段值，赋值到目标行并返回
     */
    public static RowX copyRowX(RowX destRow,RowMeta destRowMeta,RowX srcRow,RowMeta srcRowMeta,String[] copyFields){
        for (String key : copyFields) {
            // Each field index is looked up by name in its own row meta, so the source and
            // destination layouts may differ in order.
            destRow.set(destRowMeta.getFieldIndex(key), srcRow.get(srcRowMeta.getFieldIndex(key)));
        }
        return  destRow;
    }

    /**
     * Collects every row's values in memory, then builds a local DataSet described by rowMeta.
     * When orderArr is null, rows keep their iteration order.
     */
    public static DataSet getDsFromAlgoxRows(Iterable<RowX> rows,String[] orderArr,RowMeta rowMeta){
        List<Object[]> dataList=new ArrayList<Object[]>(10);
        for(RowX row : rows) {
            dataList.add(row.values());
        }
        DataSet ds = Algo.create("kd.macc.cad.algox.utils.DatSetXUtils.DatSetXUtils").createDataSet(dataList.iterator(), rowMeta);
        if (orderArr==null){
            return ds;
        }
        return ds.orderBy(orderArr);
    }

    /**
     * Appends one BigDecimal column per name, with every row set to zero. A null or empty array
     * returns the input unchanged.
     */
    public static DataSetX addBigDecimalFields(DataSetX srcDataSetX,String [] fields){
        if (fields==null||fields.length==0){
            return srcDataSetX;
        }
        Field[] dsfields = new Field[fields.length];
        Object[] defaultValues=new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            dsfields[i]=new Field(fields[i],DataType.BigDecimalType);
            defaultValues[i]=BigDecimal.ZERO;
        }
        return srcDataSetX.addFields(dsfields,defaultValues);
    }

    /**
     * BigDecimal columns (zero) come first, then string columns whose defaults are taken from
     * defVals at the same position. When fields is null or empty, the input is returned unchanged,
     * even if strFields is given.
     */
    public static DataSetX addBgAndStrFields(DataSetX srcDataSetX,String [] fields,String[] strFields,String [] defVals){
        if (fields==null||fields.length==0){
            return srcDataSetX;
        }
        Field[] dsfields = new Field[fields.length+strFields.length];
        Object[] defaultValues=new Object[fields.length+strFields.length];
        for (int i = 0; i < fields.length; i++) {
            dsfields[i]=new Field(fields[i],DataType.BigDecimalType);
            defaultValues[i]=BigDecimal.ZERO;
        }
        for (int i = 0; i < strFields.length; i++) {
            dsfields[i+fields.length]=new Field(strFields[i],DataType.StringType);
            defaultValues[i+fields.length]=defVals[i];
        }
        return srcDataSetX.addFields(dsfields,defaultValues);
    }

    public static  DataSetX groupBySum(DataSetX srcDataSetX,String[] groupfields,String[] sumfields){
        return groupByAndDataDeal(srcDataSetX,groupfields,sumfields,null,null);
    }

    /**
     * Only the first aggregate is called on the Grouper. Each later sum, max or min is chained
     * onto the set returned by the previous one, in the order sums, maxes, mins. If all three
     * arrays are null or empty, the source set is returned ungrouped.
     */
    public static  DataSetX groupByAndDataDeal(DataSetX srcDataSetX,String[] groupfields,String[] sumfields, String[] maxfields,String[] minFields){
        // An empty group-field array is rejected with a business exception.
        if (groupfields.length==0){
            throw new KDBizException("group field is null");
        }

        DataSetX dataDsx=null;
        Grouper detailGrouper = srcDataSetX.groupBy(groupfields);
        if(sumfields!=null&&sumfields.length!=0){
            for(String showQtyCol:sumfields){
                if (dataDsx==null){
                    dataDsx=detailGrouper.sum(showQtyCol);
                }else{
                    dataDsx=dataDsx.sum(showQtyCol);
                }

            }
        }
        if(maxfields!=null&&maxfields.length!=0){
            for(String showQtyCol:maxfields){
                if (dataDsx==null){
                    dataDsx=detailGrouper.max(showQtyCol);
                }else{
                    dataDsx=dataDsx.max(showQtyCol);
                }

            }
        }
        if(minFields!=null&&minFields.length!=0){
            for(String showQtyCol:minFields){
                if (dataDsx==null){
                    dataDsx=detailGrouper.min(showQtyCol);
                }else{
                    dataDsx=dataDsx.min(showQtyCol);
                }

            }
        }

        if (dataDsx==null){
            return srcDataSetX;
        }

        return dataDsx;
    }

}
