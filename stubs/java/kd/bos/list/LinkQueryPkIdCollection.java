// Stand-in for the host platform's LinkQueryPkIdCollection.
package kd.bos.list;

import java.util.ArrayList;

/** Primary keys a list is opened on for a linked query. */
public class LinkQueryPkIdCollection extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;
}
