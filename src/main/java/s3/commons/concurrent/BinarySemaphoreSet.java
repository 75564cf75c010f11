package s3.commons.concurrent;

import java.util.ArrayList;
import java.util.List;

/**
 * This is useful when you have a List or Array of sub-tasks running
 * in parallel and you want the parent task to wait until they are all done.
 * Each sub-task gets a semaphore from {@link #add()} and sets it when it is done;
 * {@link #waitForAll()} then blocks until every semaphore has been set.
 */
public class BinarySemaphoreSet {
    private List<BinarySemaphore> list = new ArrayList<>();

    public BinarySemaphore add() {
        final BinarySemaphore s = new BinarySemaphore();
        list.add(s);
        return s;
    }

    public void waitForAll() {
        for (BinarySemaphore s : list) {
            s.waitTillSet();
        }
    }
}
