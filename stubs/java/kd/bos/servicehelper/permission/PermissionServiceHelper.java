// Stand-in for the host platform's PermissionServiceHelper.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * User permissions, answered from the stand-in entity perm_userperm: one row grants a user one
 * permission item on one entity of one app in one org. The stand-in grants no "all orgs" right.
 */
public class PermissionServiceHelper {

    static final String PERM_ENTITY = "perm_userperm";

    /** The orgs where the user holds any permission. */
    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        return new HasPermOrgResult(false, permOrgs(new QFilter[]{new QFilter("user", "=", userId)}));
    }

    /** The orgs where the user holds this permission item on the entity (of the app, when given). */
    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityName,
            String permItemId) {
        QFilter[] filters = {new QFilter("user", "=", userId), new QFilter("entitynum", "=", entityName),
                new QFilter("permitem", "=", permItemId), appFilter(appId)};
        return new HasPermOrgResult(false, permOrgs(filters));
    }

    /** Null (skipped) when no app is given: the grant is then looked up on the entity alone. */
    static QFilter appFilter(String appId) {
        return appId == null || appId.trim().isEmpty() ? null : new QFilter("app", "=", appId);
    }

    private static List<Long> permOrgs(QFilter[] filters) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(PERM_ENTITY, "org.id org", filters, "org.id")) {
            long org = row.getLong("org");
            if (org != 0L && !orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return orgs;
    }
}
