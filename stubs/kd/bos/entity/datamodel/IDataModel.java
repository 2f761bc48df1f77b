/* Stand-in for the host platform: a form's data model. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObjectCollection getEntryEntity(String key);

    void updateEntryCache(DynamicObjectCollection entry);
}
