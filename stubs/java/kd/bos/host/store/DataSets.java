// The in-process host stand-in: runs the SQL behind algo DataSets and materialises rows into tables.
package kd.bos.host.store;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.host.Host;

public final class DataSets {

    private DataSets() {
    }

    /** Runs a data set's query; values are converted to the field types of {@code rowMeta}. */
    public static List<Object[]> run(String sql, List<Object> params, RowMeta rowMeta) {
        Store.Result result = Host.current().store().query(sql, params);
        Field[] fields = rowMeta.getFields();
        for (Object[] row : result.rows) {
            for (int i = 0; i < row.length && i < fields.length; i++) {
                row[i] = convert(fields[i].getDataType(), row[i]);
            }
        }
        return result.rows;
    }

    /** The row meta of a query, read from H2 without running it. */
    public static RowMeta describe(String sql, List<Object> params) {
        Store.Result result = Host.current().store().describe(sql, params);
        Field[] fields = new Field[result.labels.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(result.labels.get(i), dataType(result.sqlTypes.get(i)));
        }
        return new RowMeta(fields);
    }

    public static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return DataType.BigDecimalType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.DoubleType;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
            case Types.TIME_WITH_TIMEZONE:
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }

    public static String sqlType(DataType type) {
        if (type == null) {
            return "VARCHAR";
        }
        return switch (type) {
            case LongType -> "BIGINT";
            case IntegerType -> "INT";
            case BigDecimalType -> "DECFLOAT";
            case BooleanType -> "BOOLEAN";
            case DoubleType -> "DOUBLE PRECISION";
            case TimestampType -> "TIMESTAMP";
            case StringType -> "VARCHAR";
        };
    }

    public static Object convert(DataType type, Object v) {
        if (v == null || type == null) {
            return v;
        }
        return switch (type) {
            case LongType -> Values.toLong(v);
            case IntegerType -> Values.toInteger(v);
            case BigDecimalType -> Values.toBigDecimal(v);
            case BooleanType -> Values.toBoolean(v);
            case DoubleType -> v instanceof Number n ? n.doubleValue() : Double.valueOf(v.toString().trim());
            case TimestampType -> Values.toDate(v);
            case StringType -> Values.toStr(v);
        };
    }

    /**
     * Writes rows into a new table of the current store and returns the query reading them back
     * in insertion order.
     */
    public static String materialise(RowMeta rowMeta, Iterator<Object[]> rows) {
        Store store = Host.current().store();
        String table = store.newTempTableName();
        Field[] fields = rowMeta.getFields();
        StringBuilder create = new StringBuilder("CREATE TABLE ").append(table).append(" (\"__seq\" BIGINT");
        StringBuilder select = new StringBuilder("SELECT ");
        StringBuilder insert = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (?");
        for (int i = 0; i < fields.length; i++) {
            String col = Store.quote(fields[i].getName());
            create.append(", ").append(col).append(' ').append(sqlType(fields[i].getDataType()));
            select.append(i == 0 ? "" : ", ").append(col);
            insert.append(", ?");
        }
        create.append(')');
        insert.append(')');
        List<Object[]> batch = new ArrayList<>();
        long seq = 0;
        while (rows.hasNext()) {
            Object[] row = rows.next();
            Object[] values = new Object[fields.length + 1];
            values[0] = ++seq;
            for (int i = 0; i < fields.length; i++) {
                values[i + 1] = Values.toJdbc(convert(fields[i].getDataType(), row == null || i >= row.length ? null : row[i]));
            }
            batch.add(values);
        }
        store.runAutoCommit(conn -> {
            try (Statement st = conn.createStatement()) {
                st.execute(create.toString());
            }
            try (PreparedStatement ps = conn.prepareStatement(insert.toString())) {
                for (Object[] values : batch) {
                    Store.bind(ps, Arrays.asList(values));
                    ps.addBatch();
                }
                if (!batch.isEmpty()) {
                    ps.executeBatch();
                }
            }
            return null;
        });
        if (fields.length == 0) {
            select.append("\"__seq\"");
        }
        return select.append(" FROM ").append(table).append(" ORDER BY \"__seq\"").toString();
    }
}
