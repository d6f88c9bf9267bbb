// Stand-in for the host platform's BusinessDataWriter.
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;

/** Writes ORM objects of a type straight to its table. */
public class BusinessDataWriter {

    public static void save(IDataEntityType type, Object[] dataEntities) {
        throw new UnsupportedOperationException("BusinessDataWriter.save");
    }

    public static void update(IDataEntityType type, Object[] dataEntities) {
        throw new UnsupportedOperationException("BusinessDataWriter.update");
    }
}
