// Stand-in for the host platform's ExtendedDataEntity.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** A data entity handed to validators. */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
