// Stand-in for the host platform's IDataManager.
package kd.bos.orm.datamanager;

/** Reads the objects of one ORM type from the store. */
public interface IDataManager {

    void setSelectHeadOnly(boolean selectHeadOnly);

    Object[] read(ReadWhere where);
}
