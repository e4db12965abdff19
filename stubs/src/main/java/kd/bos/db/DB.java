// Stand-in of the form platform (host), written for this project.
package kd.bos.db;

import kd.bos.orm.DataStore;

public class DB {

    public static long genGlobalLongId() {
        return DataStore.nextId();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.nextId();
        }
        return ids;
    }

    public static long genLongId(String name) {
        return DataStore.nextId();
    }
}
