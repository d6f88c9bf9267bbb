/*
 * Dumps the rows of an algo DataSet or algox DataSetX as tab-separated text, either every row or
 * only rows whose named column equals a given value. The DataSetX variants add a pass-through
 * group reduce: it turns each group's rows into a DataSet with getDsFromAlgoxRows, logs them
 * through the filtered logDataSet, and emits the rows unchanged. Text goes to an IInfoMsgHandler
 * when one is given, otherwise to the logger in slices of at most 8000 characters.
 */
package kd.macc.pct.algox.calc.helper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class PctDataSetXLogUtil {
    private static final Log logger = LogFactory.getLog(PctDataSetXLogUtil.class);

    /**
     * Treats all rows as one group, so the matching rows of the whole DataSetX are logged in a
     * single message; an empty compareVal returns dsx as is.
     */
    public static DataSetX logDataSetX(DataSetX dsx, String colName, String compareVal, String message, IInfoMsgHandler infoMsgHandler) {
        if(StringUtils.isEmpty(compareVal))
            return dsx;
        return logDataSetX(dsx, null, colName, compareVal, message, infoMsgHandler);
    }

    public static void logDataSet(DataSet ds, String colName, String compareVal, String message, IInfoMsgHandler infoMsgHandler) {
        logDataSet(ds, colName, compareVal, message, infoMsgHandler, true);
    }

    /**
     * Returns a DataSetX with the same row meta and rows as dsx, and the logging happens inside
     * the reduce step. With groupby set, each group is logged as its own message.
     */
    public static DataSetX logDataSetX(DataSetX dsx, String[] groupby, String colName, String compareVal, String message, IInfoMsgHandler infoMsgHandler) {
        if(StringUtils.isEmpty(compareVal))
            return dsx;
        // A column missing from dsx returns dsx without adding the reduce step.
        int valueIndex = dsx.getRowMeta().getFieldIndex(colName, false);
        if(valueIndex < 0)
            return dsx;
        RowMeta sourceRowMeta = dsx.getRowMeta();
        GroupReduceFunction groupFunc = new GroupReduceFunction() {
            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }

            @Override
            public void reduce(Iterable<RowX> rows, Collector cols) {
                Iterator<RowX> it = rows.iterator();
                // The rows are buffered because they are walked twice: once to build the DataSet
                // for logging and once to collect them back out.
                List<RowX> listRow = new ArrayList<>();
                while (it.hasNext()) {
                    RowX rowx = it.next();
                    listRow.add(rowx);
                }

                DataSet ds = getDsFromAlgoxRows(listRow, null, sourceRowMeta);
                logDataSet(ds, colName, compareVal, message, infoMsgHandler, true);
                for (RowX rowx : listRow) {
                    cols.collect(rowx);
                }
            }
        };
        if(groupby != null)
            return dsx.groupBy(groupby).reduceGroup(groupFunc);
        return dsx.reduceGroup(groupFunc);
    }

    /**
     * Logs every row of ds with no filter, iterating ds itself rather than a copy. If ds has no
     * rows, only the message with a no-data note goes to the logger, even when a handler is given.
     */
    public static void logDataSet(DataSet ds, String message, IInfoMsgHandler infoMsgHandler) {
        StringBuilder sbHead = new StringBuilder();
        sbHead.append('\n').append("logDataSetX:").append(message).append('\n');
        RowMeta rowMeta = ds.getRowMeta();

        int cols = rowMeta.getFieldCount();
        for (int i = 0; i < cols; i++) {
            sbHead = sbHead.append(rowMeta.getFieldAlias(i)).append('\t');
        }
        sbHead.append('\n');

        StringBuilder sb = new StringBuilder();
        Iterator<Row> iter = ds.iterator();
        while (iter.hasNext()) {
            Row row = iter.next();
            for (int i = 0; i < cols; i++) {
                Object obj = row.get(i);
                sb.append(obj).append('\t');
            }
            sb.append('\n');
        }
        if(sb.length() == 0) {
            logger.info(message+": 未找到数据");
            return;
        }
        String tmp = sbHead.append(sb).toString();
        if(infoMsgHandler == null) {
            // Logs in 8000-character slices: a 20000-character text gives two slices of 8000 in
            // the loop and a final 4000 after it.
            for ( ; tmp.length() > 8000; tmp = tmp.substring(8000, tmp.length())) {
                logger.info(tmp.substring(0, 8000));
            }
            logger.info(tmp);
        }
        else {
            infoMsgHandler.dealInfoMsg(tmp);
        }

    }

    /**
     * Writes only rows whose colName value, read as a string, equals compareVal. Long and integer
     * columns are first filtered with an unquoted expression such as col=5, and string columns
     * with a quoted one such as col='5'. Other types get no pre-filter and rely on the row check.
     */
    public static void logDataSet(DataSet srcDs, String colName, String compareVal, String message, IInfoMsgHandler infoMsgHandler, boolean copy) {
        if(StringUtils.isEmpty(compareVal))
            return;
        int valueIndex = srcDs.getRowMeta().getFieldIndex(colName, false);
        if(valueIndex == -1)
            return;

        StringBuilder sbHead = new StringBuilder();
        sbHead.append('\n').append("logDataSetX:").append(message).append('\n');
        // With copy true, the filter and the iteration work on srcDs.copy() instead of on srcDs.
        DataSet ds = copy ? srcDs.copy() : srcDs;
        Field field = srcDs.getRowMeta().getField(valueIndex);
        if(DataType.LongType.equals(field.getDataType()) ||
                DataType.IntegerType.equals(field.getDataType()))
            ds = ds.filter(String.format("%s=%s", colName, compareVal));
        else if(DataType.StringType.equals(field.getDataType()))
            ds = ds.filter(String.format("%s='%s'", colName, compareVal));

        RowMeta rowMeta = srcDs.getRowMeta();
        int cols = rowMeta.getFieldCount();
        for (int i = 0; i < cols; i++) {
            sbHead = sbHead.append(rowMeta.getFieldAlias(i)).append('\t');
        }
        sbHead.append('\n');

        StringBuilder sb = new StringBuilder();
        Iterator<Row> iter = ds.iterator();
        while (iter.hasNext()) {
            Row row = iter.next();
            // The exact string check runs on every row, filtered or not. A null value is skipped,
            // and a long 5 passes for compareVal "5" but not for "05".
            if(row.get(valueIndex) == null || !row.getString(valueIndex).equals(compareVal))
                continue;
            for (int i = 0; i < cols; i++) {
                Object obj = row.get(i);
                sb.append(obj).append('\t');
            }
            sb.append('\n');
        }
        // With no matching rows, the no-data note goes to the logger and the handler is not
        // called.
        if(sb.length() == 0) {
            logger.info(message + ": 未找到数据");
            return;
        }
        String tmp = sbHead.append(sb).toString();
        if(infoMsgHandler == null) {
            for ( ; tmp.length() > 8000; tmp = tmp.substring(8000, tmp.length())) {
                logger.info(tmp.substring(0, 8000));
            }
            logger.info(tmp);
        }
        else {
            infoMsgHandler.dealInfoMsg(tmp);
        }
    }

    public static List<RowX> getListFromIterable(Iterable<RowX> rows) {
        Iterator<RowX> it = rows.iterator();
        List<RowX> listRow = new ArrayList<>();
        while (it.hasNext()) {
            RowX rowx = it.next();
            listRow.add(rowx);
        }
        return listRow;
    }


    /**
     * The values() array of each RowX becomes one row of a new DataSet built with rowMeta, so
     * rowMeta must match the value order of the rows. A null orderArr leaves the rows in input
     * order.
     */
    public static DataSet getDsFromAlgoxRows(Iterable<RowX> rows, String[] orderArr, RowMeta rowMeta) {
        List<Object[]> dataList = new ArrayList<>(10);
        for(RowX row : rows) {
            dataList.add(row.values());
        }
        DataSet ds = Algo.create("kd.macc.cad.algox.utils.DatSetXUtils.getDsFromAlgoxRows").createDataSet(
                dataList.iterator(), rowMeta);
        if(orderArr == null)
            return ds;

        return ds.orderBy(orderArr);
    }

    /**
     * Logs every row of srcDs as one logger message, with no filter, no handler, no 8000-character
     * split and no no-data case: an empty set still logs the header line.
     */
    public static void logDataSet(DataSet srcDs, boolean copy, String message) {
        StringBuilder sbHead = new StringBuilder();
        sbHead.append('\n').append("logDataSetX:").append(message).append('\n');

        DataSet ds = copy ? srcDs.copy() : srcDs;
        RowMeta rowMeta = srcDs.getRowMeta();
        int cols = rowMeta.getFieldCount();
        for (int i = 0; i < cols; i++) {
            sbHead = sbHead.append(rowMeta.getFieldAlias(i)).append('\t');
        }
        sbHead.append('\n');

        StringBuilder sb = new StringBuilder();
        Iterator<Row> iter = ds.iterator();
        while (iter.hasNext()) {
            Row row = iter.next();
            for (int i = 0; i < cols; i++) {
                Object obj = row.get(i);
                sb.append(obj).append('\t');
            }
            sb.append('\n');
        }

        logger.info(sbHead.append(sb).toString());
    }
}
