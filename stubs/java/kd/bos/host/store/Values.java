// The in-process host stand-in: value conversions shared by the data entities, the store and fixtures.
package kd.bos.host.store;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Clob;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class Values {

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

    private Values() {
    }

    static boolean isBlank(Object v) {
        return v == null || (v instanceof String s && s.trim().isEmpty());
    }

    public static Long toLong(Object v) {
        if (isBlank(v)) {
            return null;
        }
        if (v instanceof DynamicObject d) {
            return toLong(d.getPkValue());
        }
        if (v instanceof Number n) {
            return n.longValue();
        }
        if (v instanceof Boolean b) {
            return b ? 1L : 0L;
        }
        return new BigDecimal(v.toString().trim()).longValueExact();
    }

    public static Integer toInteger(Object v) {
        if (isBlank(v)) {
            return null;
        }
        if (v instanceof Number n) {
            return n.intValue();
        }
        if (v instanceof Boolean b) {
            return b ? 1 : 0;
        }
        return new BigDecimal(v.toString().trim()).intValueExact();
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (isBlank(v)) {
            return null;
        }
        if (v instanceof BigDecimal b) {
            return b;
        }
        if (v instanceof BigInteger b) {
            return new BigDecimal(b);
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number n) {
            return BigDecimal.valueOf(n.longValue());
        }
        return new BigDecimal(v.toString().trim());
    }

    public static Boolean toBoolean(Object v) {
        if (isBlank(v)) {
            return null;
        }
        if (v instanceof Boolean b) {
            return b;
        }
        if (v instanceof Number n) {
            return n.intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (isBlank(v)) {
            return null;
        }
        if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date || v instanceof java.sql.Time) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof Date d) {
            return d;
        }
        if (v instanceof Number n) {
            return new Date(n.longValue());
        }
        if (v instanceof LocalDate ld) {
            return Date.from(ld.atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDateTime ldt) {
            return Date.from(ldt.atZone(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof java.time.OffsetDateTime odt) {
            return Date.from(odt.toInstant());
        }
        String s = v.toString().trim();
        for (String format : DATE_FORMATS) {
            SimpleDateFormat f = new SimpleDateFormat(format);
            f.setLenient(false);
            try {
                if (s.length() == format.replace("'", "").length()) {
                    return f.parse(s);
                }
            } catch (ParseException e) {
                // try the next format
            }
        }
        throw new IllegalArgumentException("Not a date: " + s);
    }

    public static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof LocaleString l) {
            return l.getLocaleValue();
        }
        if (v instanceof Clob c) {
            try {
                return c.getSubString(1, (int) c.length());
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return v.toString();
    }

    /** A value read from JDBC, as the data entities hold it. */
    public static Object fromJdbc(Object v) {
        if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date || v instanceof java.sql.Time) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof java.time.LocalDateTime || v instanceof java.time.LocalDate
                || v instanceof java.time.OffsetDateTime) {
            return toDate(v);
        }
        if (v instanceof Clob) {
            return toStr(v);
        }
        if (v instanceof Short s) {
            return s.intValue();
        }
        if (v instanceof BigInteger b) {
            return b.longValue();
        }
        return v;
    }

    /** A value given to JDBC as a parameter. */
    public static Object toJdbc(Object v) {
        if (v instanceof DynamicObject d) {
            return toJdbc(d.getPkValue());
        }
        if (v instanceof LocaleString l) {
            return l.getLocaleValue();
        }
        if (v instanceof Date d && !(v instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(d.getTime());
        }
        if (v instanceof Enum<?> e) {
            return e.name();
        }
        if (v instanceof Character c) {
            return c.toString();
        }
        return v;
    }
}
