// Stand-in for the host platform's ISimpleProperty.
package kd.bos.dataentity.metadata;

/** A property holding a plain value (a column). */
public interface ISimpleProperty extends IDataEntityProperty {
}
