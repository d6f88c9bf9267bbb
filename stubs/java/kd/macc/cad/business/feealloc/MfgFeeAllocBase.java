// Stand-in for the shared cost library's MfgFeeAllocBase.
package kd.macc.cad.business.feealloc;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.MfgFeeAllocTypeEnum;

/**
 * Base of the fee-allocation services: the allocation standards and shared bill updates, answered
 * from the store. A standard bill (sca_mfgfeeallocstdnew between cost centers, type NONPROD;
 * sca_overheadallotcost within a cost center, type BASIXPROD) is confirmed (billstatus C), belongs
 * to the org and app, and to the cost account or to none (0). It names its cost center directly or
 * through a cost-center group (cad_costcentergroup); the in-center standard may name neither (a
 * general standard, cost center 0). Its entry lines give an expense item, or a sub-element whose
 * expense items come from cad_subelementexpense, with the cost driver (cad_costdriver). A standard
 * of the cost account itself takes precedence over one without account.
 */
public class MfgFeeAllocBase {

    // Dimensions every allocation bill carries as fixed fields, so no field check is needed.
    public static final Set<String> SYS_ALLOC_DIM = Set.of("projectnumber", "wbs", "profitcenter");

    private static final String STD_BETWEEN = "sca_mfgfeeallocstdnew";
    private static final String STD_INNER = "sca_overheadallotcost";

    // Between-cost-center standard rows: costcenter, expenseitem, manuorg, costdriver,
    // isrelatedwork, costdriverstatus, costdriverenable, unit, allocdim.
    public DataSet getMfgAllocStd(Long orgId, Long costAccountId, String type, String appnum, Long periodId) {
        return toDataSet(stdLines(stdEntity(type), orgId, costAccountId, null, appnum, periodId), false);
    }

    public DataSet getMfgAllocStd(Long orgId, String type, String appnum, Long periodId, Long costAccountId) {
        return getMfgAllocStd(orgId, costAccountId, type, appnum, periodId);
    }

    // In-cost-center standard rows: the columns above plus flag (1 when the standard is kept by
    // sub-element).
    public DataSet getMfgAllocInnerStd(Long orgId, Long costAccountId, Set<Long> costCenterIds, String appnum,
            Long periodId) {
        return toDataSet(stdLines(STD_INNER, orgId, costAccountId, costCenterIds, appnum, periodId), true);
    }

    // Cost centers (column costcenter) that have more than one standard of the same account level.
    public DataSet getMulStandOnCostCenter(String appnum, Long orgId, Long costAccountId, String type,
            Set<Long> costCenterIds, String stdEntity, Long periodId) {
        String entity = stdEntity == null || stdEntity.isEmpty() ? stdEntity(type) : stdEntity;
        Map<String, Set<Long>> standards = new HashMap<>();
        for (StdBill bill : stdBills(entity, orgId, costAccountId, appnum, periodId)) {
            for (Long costCenter : bill.costCenters) {
                if (costCenter != 0L && (costCenterIds == null || costCenterIds.isEmpty() || costCenterIds.contains(costCenter))) {
                    standards.computeIfAbsent(costCenter + "@" + bill.ownAccount, k -> new HashSet<>()).add(bill.id);
                }
            }
        }
        Set<Long> multiple = new LinkedHashSet<>();
        standards.forEach((key, ids) -> {
            if (ids.size() > 1) {
                multiple.add(Long.valueOf(key.substring(0, key.indexOf('@'))));
            }
        });
        List<Object[]> rows = new ArrayList<>();
        multiple.forEach(id -> rows.add(new Object[]{id}));
        return Algo.create("MfgFeeAllocBase.getMulStandOnCostCenter").createDataSet(rows.iterator(),
                new RowMeta(new Field[]{new Field("costcenter", DataType.LongType)}));
    }

    // Message naming each cost center (%1$s) and expense item (%2$s) of the rows; each line is
    // also added to errorInfo.
    public String getCostcenterFeeTip(DataSet rows, String tips, Set<String> errorInfo) {
        Set<List<Long>> pairs = new LinkedHashSet<>();
        Set<Long> costCenterIds = new HashSet<>();
        Set<Long> expenseItemIds = new HashSet<>();
        for (Row row : rows) {
            Long costCenter = row.getLong("costcenter");
            Long expenseItem = row.getLong("expenseitem");
            pairs.add(List.of(costCenter == null ? 0L : costCenter, expenseItem == null ? 0L : expenseItem));
            costCenterIds.add(costCenter);
            expenseItemIds.add(expenseItem);
        }
        Map<Long, String> costCenterNames = names("bos_costcenter", costCenterIds);
        Map<Long, String> feeNames = getFeeMap(expenseItemIds);
        List<String> lines = new ArrayList<>();
        for (List<Long> pair : pairs) {
            String line = String.format(tips, costCenterNames.getOrDefault(pair.get(0), ""), feeNames.getOrDefault(pair.get(1), ""));
            errorInfo.add(line);
            lines.add(line);
        }
        return String.join("\r\n", lines);
    }

    // Expense item id -> name.
    public Map<Long, String> getFeeMap(Set<Long> expenseItemIds) {
        return names("bd_expenseitem", expenseItemIds);
    }

    // Writes the group / corporate account fields on the entity's bills of the period: the group
    // org and account when the account eliminates internal prices and is a group account, the
    // corporate account when it eliminates them and is not.
    public void updateGroupOrCrop(String entity, Long orgId, Long costAccountId, Long periodId, Boolean eliminPrice,
            Boolean groupCostAccount) {
        boolean group = Boolean.TRUE.equals(eliminPrice) && Boolean.TRUE.equals(groupCostAccount);
        boolean crop = Boolean.TRUE.equals(eliminPrice) && !Boolean.TRUE.equals(groupCostAccount);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        String sql = String.format("update %s set %s = ?, %s = ?, %s = ? where %s = ? and %s = ? and %s = ?", type.getAlias(),
                column(type, "grporg"), column(type, "grpcostacccount"), column(type, "cropcostaccount"),
                column(type, "org"), column(type, "costaccount"), column(type, "period"));
        List<Object[]> params = new ArrayList<>();
        params.add(new SqlParameter[]{
                new SqlParameter("grporg", Types.BIGINT, group ? orgId : 0L),
                new SqlParameter("grpcostacccount", Types.BIGINT, group ? costAccountId : 0L),
                new SqlParameter("cropcostaccount", Types.BIGINT, crop ? costAccountId : 0L),
                new SqlParameter("org", Types.BIGINT, orgId),
                new SqlParameter("costaccount", Types.BIGINT, costAccountId),
                new SqlParameter("period", Types.BIGINT, periodId)});
        DB.executeBatch(new DBRoute("cal"), sql, params);
    }

    private static String column(MainEntityType type, String field) {
        return ((FieldProp) type.findProperty(field)).getAlias();
    }

    private static String stdEntity(String type) {
        return MfgFeeAllocTypeEnum.BASIXPROD.getValue().equals(type) ? STD_INNER : STD_BETWEEN;
    }

    /** One confirmed standard bill: its senders and whether it belongs to the cost account itself. */
    private static final class StdBill {
        long id;
        boolean ownAccount;
        List<Long> costCenters = new ArrayList<>();
        long manuorg;
        String allocdim;
        boolean byExpense;
        List<long[]> lines = new ArrayList<>(); // expenseitem or subelement, costdriver
    }

    private static List<StdBill> stdBills(String entity, Long orgId, Long costAccountId, String appnum, Long periodId) {
        boolean between = STD_BETWEEN.equals(entity);
        QFilter filter = new QFilter("org", "=", orgId);
        QFilter costAccountFilter = new QFilter("costaccount", "in", List.of(0L, costAccountId == null ? 0L : costAccountId));
        costAccountFilter.or(new QFilter("costaccount", "is null", null));
        filter.and(costAccountFilter);
        filter.and("billstatus", "=", "C");
        filter.and("appnum", "=", appnum);
        String fields = "id,costaccount,manuorg,costcenter,costcentergroup,isexpense,allocdim,"
                + "entryentity.expenseitem expenseitem,entryentity.subelement subelement,entryentity.costdriver costdriver"
                + (between ? ",issender" : "");
        Map<Long, StdBill> bills = new LinkedHashMap<>();
        Map<Long, List<Long>> groups = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, new QFilter[]{filter}, "id")) {
            StdBill bill = bills.get(row.getLong("id"));
            if (bill == null) {
                bill = new StdBill();
                bill.id = row.getLong("id");
                bill.ownAccount = costAccountId != null && costAccountId != 0L && row.getLong("costaccount") == costAccountId;
                bill.manuorg = row.getLong("manuorg");
                bill.allocdim = row.getString("allocdim");
                bill.byExpense = row.getBoolean("isexpense");
                long costCenter = row.getLong("costcenter");
                long group = row.getLong("costcentergroup");
                boolean byGroup = between ? !row.getBoolean("issender") : costCenter == 0L && group != 0L;
                if (byGroup) {
                    bill.costCenters.addAll(groups.computeIfAbsent(group, g -> groupMembers(g, periodId)));
                } else {
                    bill.costCenters.add(costCenter);
                }
                bills.put(bill.id, bill);
            }
            long line = bill.byExpense ? row.getLong("expenseitem") : row.getLong("subelement");
            if (line != 0L) {
                bill.lines.add(new long[]{line, row.getLong("costdriver")});
            }
        }
        return new ArrayList<>(bills.values());
    }

    /** Members of a confirmed, enabled cost-center group in effect at the period end. */
    private static List<Long> groupMembers(long groupId, Long periodId) {
        Date end = null;
        DynamicObject period = periodId == null ? null
                : QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter[]{new QFilter("id", "=", periodId)});
        if (period != null) {
            end = period.getDate("enddate");
        }
        List<Long> members = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_costcentergroup",
                "effectdate,expdate,entryentity.costcenter costcenter", new QFilter[]{new QFilter("id", "=", groupId),
                        new QFilter("status", "=", "C"), new QFilter("enable", "=", true)})) {
            Date effect = row.getDate("effectdate");
            Date expire = row.getDate("expdate");
            boolean inEffect = end == null || ((effect == null || !effect.after(end)) && (expire == null || expire.after(end)));
            if (inEffect && row.getLong("costcenter") != 0L) {
                members.add(row.getLong("costcenter"));
            }
        }
        return members;
    }

    /**
     * Standard lines per cost center and expense item: {costcenter, expenseitem, manuorg,
     * costdriver, allocdim, flag}; a line of the cost account's own standard hides one of a
     * standard without account.
     */
    private static List<Object[]> stdLines(String entity, Long orgId, Long costAccountId, Set<Long> costCenterIds,
            String appnum, Long periodId) {
        List<StdBill> bills = stdBills(entity, orgId, costAccountId, appnum, periodId);
        Map<Long, List<Long>> subElementFees = new HashMap<>();
        for (StdBill bill : bills) {
            if (!bill.byExpense) {
                for (long[] line : bill.lines) {
                    subElementFees.computeIfAbsent(line[0], s -> subElementExpenseItems(orgId, appnum, s));
                }
            }
        }
        Map<String, Object[]> own = new LinkedHashMap<>();
        Map<String, Object[]> general = new LinkedHashMap<>();
        for (StdBill bill : bills) {
            for (Long costCenter : bill.costCenters) {
                if (costCenterIds != null && !costCenterIds.isEmpty() && costCenter != 0L && !costCenterIds.contains(costCenter)) {
                    continue;
                }
                for (long[] line : bill.lines) {
                    List<Long> fees = bill.byExpense ? List.of(line[0]) : subElementFees.get(line[0]);
                    for (Long fee : fees) {
                        String key = costCenter + "@" + fee + "@" + bill.manuorg;
                        Object[] row = {costCenter, fee, bill.manuorg, line[1], bill.allocdim, bill.byExpense ? 0 : 1};
                        (bill.ownAccount ? own : general).putIfAbsent(key, row);
                    }
                }
            }
        }
        List<Object[]> lines = new ArrayList<>(own.values());
        general.forEach((key, row) -> {
            if (!own.containsKey(key)) {
                lines.add(row);
            }
        });
        return lines;
    }

    private static List<Long> subElementExpenseItems(Long orgId, String appnum, long subElement) {
        List<Long> fees = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_subelementexpense", "expenseitem", new QFilter[]{
                new QFilter("org", "=", orgId), new QFilter("appnum", "=", appnum), new QFilter("subelement", "=", subElement)})) {
            if (row.getLong("expenseitem") != 0L && !fees.contains(row.getLong("expenseitem"))) {
                fees.add(row.getLong("expenseitem"));
            }
        }
        return fees;
    }

    /** The standard lines with their cost driver's state (status, enable as '1'/'0', unit). */
    private static DataSet toDataSet(List<Object[]> lines, boolean withFlag) {
        Set<Long> driverIds = new HashSet<>();
        lines.forEach(line -> driverIds.add((Long) line[3]));
        Map<Long, DynamicObject> drivers = new HashMap<>();
        for (DynamicObject driver : QueryServiceHelper.query("cad_costdriver", "id,isrelatedwork,status,enable,unit",
                new QFilter[]{new QFilter("id", "in", driverIds)})) {
            drivers.put(driver.getLong("id"), driver);
        }
        List<Field> fields = new ArrayList<>(List.of(new Field("costcenter", DataType.LongType),
                new Field("expenseitem", DataType.LongType), new Field("manuorg", DataType.LongType),
                new Field("costdriver", DataType.LongType), new Field("isrelatedwork", DataType.BooleanType),
                new Field("costdriverstatus", DataType.StringType), new Field("costdriverenable", DataType.StringType),
                new Field("unit", DataType.LongType), new Field("allocdim", DataType.StringType)));
        if (withFlag) {
            fields.add(new Field("flag", DataType.IntegerType));
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object[] line : lines) {
            DynamicObject driver = drivers.get((Long) line[3]);
            List<Object> row = new ArrayList<>(List.of(line[0], line[1], line[2], line[3]));
            row.add(driver != null && driver.getBoolean("isrelatedwork"));
            row.add(driver == null ? null : driver.getString("status"));
            row.add(driver == null ? null : driver.getBoolean("enable") ? "1" : "0");
            row.add(driver == null ? 0L : driver.getLong("unit"));
            row.add(line[4]);
            if (withFlag) {
                row.add(line[5]);
            }
            rows.add(row.toArray());
        }
        return Algo.create("MfgFeeAllocBase.std").createDataSet(rows.iterator(), new RowMeta(fields.toArray(new Field[0])));
    }

    private static Map<Long, String> names(String entity, Set<Long> ids) {
        Map<Long, String> names = new HashMap<>();
        Set<Long> known = new HashSet<>(ids == null ? Set.of() : ids);
        known.remove(null);
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,name", new QFilter[]{new QFilter("id", "in", known)})) {
            names.put(row.getLong("id"), row.getString("name"));
        }
        return Collections.unmodifiableMap(names);
    }
}
