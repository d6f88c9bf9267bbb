// Stand-in for the shared cost library's ProjectCostAccountHelper.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProjectCostAccountHelper {

    /**
     * Cost accounts of the org that are started for the app (sca_startstdcost row of the org and
     * app with the entry enabled), whether or not their initialisation has ended.
     */
    public static List<Long> getInitializedCostAccountList(Long orgId, String appNum) {
        List<Long> ids = new ArrayList<>();
        if (orgId == null) {
            return ids;
        }
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("appnum", "=", appNum),
                new QFilter("entryentity.isenabled", "=", Boolean.TRUE)};
        for (DynamicObject row : QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount.id costaccount",
                filters)) {
            long id = row.getLong("costaccount");
            if (id != 0L && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }
}
