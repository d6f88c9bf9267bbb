// Stand-in for the shared cost library's ListViewUtils.
package kd.macc.cad.common.utils;

import java.util.Set;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

public class ListViewUtils {

    /** Leaves the columns with these keys out of the list. */
    public static void hiddenListColumn(BeforeCreateListColumnsArgs args, Set<String> columnKeys) {
        args.getListColumns().removeIf(column -> columnKeys.contains(column.toString()));
    }
}
