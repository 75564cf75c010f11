package s3.commons.digest;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class extends on {@link Provider} to install this Amazon security provider.
 */
public final class DigestProvider extends Provider {

    /**
     * This is the constructor.
     */
    public DigestProvider() {
        // Call Provider's super constructor.
        super("Amazon", 1.0D, "Amazon S3 Commons Security Provider");

        // Get the security manager.
        final SecurityManager sm = System.getSecurityManager();

        // See if we have a security manager.
        final Map<Object,Object> map = (sm == null) ? this : new LinkedHashMap<Object,Object>();

        // Install all of the digest names into our list.
        for (final String name : Crc32.DIGEST_NAMES) {
            // Put the Crc32 class into the hashmap under this names.
            map.put("MessageDigest." + name, Crc32.class.getName());
        }

        // See if we need to go with the privileged actions.
        if (map != this) {
            // Use a privileged action to install these digests.
            AccessController.doPrivileged(new PrivilegedAction<Void>() {

                public Void run() {
                    // Add each of the digest names to the list.
                    DigestProvider.this.putAll(map);

                    // This privileged action as been run.
                    return null;
                }

            });
        }
    }
    
    protected static boolean providersRegistered = false;
    
    public static void registerProviders() {
    	if (!providersRegistered) {
    		Security.addProvider(new DigestProvider());
    		providersRegistered = true;
    	}
    }

}
