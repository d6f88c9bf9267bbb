// Stand-in for the shared cost library's MatBaseDataFilterHelper.
package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class MatBaseDataFilterHelper {

    /** Base-data control filter of the entity for the given orgs. */
    public static QFilter getOrgCtrlQfilter(List<Long> orgIds, String entity) {
        return new QFilter("createorg", "in", orgIds);
    }
}
