// Stand-in of the form platform (host), written for this project.
package kd.bos.dlock;

import java.util.HashSet;
import java.util.Set;

/** An in-process lock by name. */
public class DLock {

    private static final Set<String> HELD = new HashSet<>();
    private final String key;
    private boolean mine;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    public boolean tryLock(long millis) {
        synchronized (HELD) {
            mine = HELD.add(key);
            return mine;
        }
    }

    public void unlock() {
        synchronized (HELD) {
            if (mine) {
                HELD.remove(key);
                mine = false;
            }
        }
    }
}
