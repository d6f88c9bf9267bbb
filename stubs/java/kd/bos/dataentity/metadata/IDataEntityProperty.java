// Stand-in for the host platform's IDataEntityProperty.
package kd.bos.dataentity.metadata;

/** A property of an entity type. */
public interface IDataEntityProperty {

    String getName();
}
