// The in-process host stand-in: code-rule numbers, one counter per entity kept in the store.
package kd.bos.host.op;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.host.Host;
import kd.bos.host.store.Store;

/**
 * Numbers are "<ENTITY>-<counter, 6 digits>", e.g. PCT_INIT-000001. The counter is advanced on a
 * connection of its own (committed at once), so a rolled-back operation does not give its number
 * back and concurrent operations never wait on each other's counter row.
 */
public final class CodeRules {

    private static final String TABLE = "t_host_coderule";

    private CodeRules() {
    }

    public static synchronized String[] next(String entityName, int count) {
        if (count <= 0) {
            return new String[0];
        }
        Store store = Host.current().store();
        if (store.markEnsured(TABLE)) {
            Map<String, String> cols = new LinkedHashMap<>();
            cols.put("fentity", "VARCHAR(200) NOT NULL PRIMARY KEY");
            cols.put("fcounter", "BIGINT NOT NULL");
            store.ensureTable(TABLE, "fentity", cols);
        }
        long last = store.runAutoCommit(conn -> {
            long current = 0L;
            try (PreparedStatement ps = conn.prepareStatement("SELECT fcounter FROM " + TABLE + " WHERE fentity = ?")) {
                ps.setString(1, entityName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        current = rs.getLong(1);
                    }
                }
            }
            try (PreparedStatement ps = conn.prepareStatement(
                    "MERGE INTO " + TABLE + " (fentity, fcounter) KEY (fentity) VALUES (?, ?)")) {
                ps.setString(1, entityName);
                ps.setLong(2, current + count);
                ps.executeUpdate();
            }
            return current;
        });
        String prefix = entityName.toUpperCase(Locale.ROOT) + "-";
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = prefix + String.format("%06d", last + i + 1);
        }
        return numbers;
    }
}
