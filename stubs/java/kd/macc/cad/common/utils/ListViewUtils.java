// Stand-in for the shared cost library's ListViewUtils.
package kd.macc.cad.common.utils;

import java.util.Set;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

public class ListViewUtils {

    public static void hiddenListColumn(BeforeCreateListColumnsArgs args, Set<String> columnKeys) {
        throw new UnsupportedOperationException("ListViewUtils.hiddenListColumn");
    }
}
