// Stand-in for the host platform's IDataEntityType.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** An entity type: the description of an entity's properties. */
public interface IDataEntityType {

    String getName();

    DataEntityPropertyCollection getProperties();
}
