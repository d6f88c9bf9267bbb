// The in-process host stand-in: the standard behaviour of operations (save, submit, audit, ...).
package kd.bos.host.op;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.Host;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Standard actions by operation type. Types without an action (donothing, new, modify, refresh,
 * close) leave the work to the plug-ins.
 */
final class StandardActions {

    static final String SAVE = "save";
    static final String SUBMIT = "submit";
    static final String UNSUBMIT = "unsubmit";
    static final String AUDIT = "audit";
    static final String UNAUDIT = "unaudit";
    static final String DELETE = "delete";

    private static final Set<String> STANDARD = Set.of(SAVE, SUBMIT, UNSUBMIT, AUDIT, UNAUDIT, DELETE,
            "donothing", "new", "modify", "refresh", "close");

    private StandardActions() {
    }

    static boolean isStandard(String type) {
        return STANDARD.contains(type);
    }

    /** The validators the standard behaviour brings: the bill status the operation starts from. */
    static List<AbstractValidator> validators(OperationDef op) {
        List<AbstractValidator> list = new ArrayList<>();
        switch (op.type()) {
            case SAVE -> list.add(new BillStatusValidator(Set.of("", "A", "B")));
            case SUBMIT -> list.add(new BillStatusValidator(Set.of("", "A")));
            case UNSUBMIT -> list.add(new BillStatusValidator(Set.of("B")));
            case AUDIT -> list.add(new BillStatusValidator(Set.of("B")));
            case UNAUDIT -> list.add(new BillStatusValidator(Set.of("C")));
            case DELETE -> list.add(new BillStatusValidator(Set.of("", "A")));
            default -> {
            }
        }
        return list;
    }

    static void perform(String entity, OperationDef op, DynamicObject[] objs) {
        if (objs.length == 0) {
            return;
        }
        switch (op.type()) {
            case SAVE -> save(entity, objs);
            case SUBMIT -> {
                setAll(objs, "billstatus", "B");
                save(entity, objs);
            }
            case UNSUBMIT -> {
                setAll(objs, "billstatus", "A");
                save(entity, objs);
            }
            case AUDIT -> {
                Long user = Host.current().getCurrentUserId();
                Date now = Host.current().now();
                setAll(objs, "billstatus", "C");
                setAll(objs, "auditor", user);
                setAll(objs, "auditdate", now);
                save(entity, objs);
            }
            case UNAUDIT -> {
                setAll(objs, "billstatus", "A");
                setAll(objs, "auditor", null);
                setAll(objs, "auditdate", null);
                save(entity, objs);
            }
            case DELETE -> delete(entity, objs);
            default -> {
            }
        }
    }

    /**
     * Gives empty bill numbers a code-rule number, empty bill statuses "A" and empty creator and
     * create time the current user and time, then stores the rows (new rows get their ids).
     */
    private static void save(String entity, DynamicObject[] objs) {
        Long user = Host.current().getCurrentUserId();
        Date now = Host.current().now();
        for (DynamicObject obj : objs) {
            if (has(obj, "creator") && isEmptyPk(obj.get("creator_id")) && user != 0L) {
                obj.set("creator", user);
            }
            if (has(obj, "createtime") && obj.get("createtime") == null) {
                obj.set("createtime", now);
            }
            if (has(obj, "billno") && isBlank(obj.getString("billno"))) {
                obj.set("billno", CodeRuleServiceHelper.getBatchNumber(entity, obj, orgId(obj), 1)[0]);
            }
            if (has(obj, "billstatus") && isBlank(obj.getString("billstatus"))) {
                obj.set("billstatus", "A");
            }
        }
        SaveServiceHelper.save(objs);
    }

    private static void delete(String entity, DynamicObject[] objs) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : objs) {
            if (!isEmptyPk(obj.getPkValue())) {
                pks.add(obj.getPkValue());
            }
        }
        if (!pks.isEmpty()) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entity), pks.toArray());
        }
    }

    private static void setAll(DynamicObject[] objs, String field, Object value) {
        for (DynamicObject obj : objs) {
            if (has(obj, field)) {
                obj.set(field, value);
            }
        }
    }

    static boolean has(DynamicObject obj, String field) {
        return obj.getDataEntityType() != null && obj.getDataEntityType().findProperty(field) != null;
    }

    private static String orgId(DynamicObject obj) {
        if (!has(obj, "org")) {
            return "";
        }
        Object org = obj.get("org");
        if (org instanceof DynamicObject o) {
            org = o.getPkValue();
        }
        return org == null ? "" : org.toString();
    }

    static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static boolean isEmptyPk(Object pk) {
        return pk == null || (pk instanceof Number n && n.longValue() == 0L) || (pk instanceof String s && s.isEmpty());
    }
}
