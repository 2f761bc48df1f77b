/*
 * Stand-in for the host platform: saves into the in-memory store under the type's name, giving
 * an object without an id a new one and replacing the object saved with the same id.
 */
package kd.bos.servicehelper.operation;

import java.util.LinkedHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {
    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            if (object.getPkValue() == null) {
                object.set("id", ORM.create().genLongIds(object.getDynamicObjectType(), 1)[0]);
            }
            BusinessDataServiceHelper.STORE.computeIfAbsent(object.getDynamicObjectType().getName(),
                    name -> new LinkedHashMap<>()).put(object.getPkValue(), object);
        }
    }
}
