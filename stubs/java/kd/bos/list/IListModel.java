// Stand-in for the host platform's IListModel.
package kd.bos.list;

import kd.bos.entity.MainEntityType;

/** Data model behind a list: the entity whose records it lists. */
public interface IListModel {

    MainEntityType getDataEntityType();
}
