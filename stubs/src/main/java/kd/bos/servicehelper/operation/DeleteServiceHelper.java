// Stand-in of the form platform (host), written for this project.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : DataStore.find(entity, filters)) {
            DataStore.remove(entity, DynamicObject.toLong(obj.getPkValue()));
            count++;
        }
        return count;
    }
}
