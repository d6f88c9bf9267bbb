// Stand-in for the host platform's IListColumn.
package kd.bos.list;

/** A column of a list; its toString is the column's field key (e.g. "billno", "costcenter.name"). */
public interface IListColumn {

    void setFixed(boolean fixed);
}
