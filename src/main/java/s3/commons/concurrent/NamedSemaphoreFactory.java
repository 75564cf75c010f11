package s3.commons.concurrent;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

/**
 * Singleton thread-safe factory of named semaphores.
 * Each name maps to a single semaphore with one permit.
 */
public class NamedSemaphoreFactory {
    private static final NamedSemaphoreFactory s_instance = new NamedSemaphoreFactory();

    /**
     * Static getter to conceal Singleton implementation
     */
    public static NamedSemaphoreFactory getInstance() {
        return s_instance;
    }

    private final ConcurrentHashMap<String, Semaphore> namedSemaphoreMap;

    private NamedSemaphoreFactory() {
        namedSemaphoreMap = new ConcurrentHashMap<>();
    }

    public Semaphore get(String name) {
        Semaphore namedSemaphore = namedSemaphoreMap.get(name);
        if (namedSemaphore == null) {
            namedSemaphore = new Semaphore(1);
            Semaphore preExisting = namedSemaphoreMap.putIfAbsent(name, namedSemaphore);
            if (preExisting != null) {
                return preExisting;
            }
        }
        return namedSemaphore;
    }
}
