package s3.commons.util;

/**
 * Holder class to provide a singleton instance of {@link ConcurrentWeakInterner}&lt;String&gt;.
 * 
 * Usage:<br />
 * 
 * <code>
 *     WeakStringInterner.intern(<i>Example_String_Instance</i>);
 * </code>
 * 
 *
 */
public class WeakStringInterner {

    /**
     * Simple Singleton holder for {@link Interner}&lt;String&gt; instance.
     * 
     */
    private static class InstanceHolder {
        private static final ConcurrentWeakInterner<String> INSTANCE = new ConcurrentWeakInterner<String>() {
            @Override
            protected String normalize(final String internee) {
                return new String(internee);
            }
        };
    }

    /**
     * Retrieves the singleton {@link Interner}&lt;String&gt; instance.
     * 
     * @return The singleton instance of {@link Interner}&lt;String&gt;.
     */
    public static Interner<String> getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns a canonical representation of the given {@link String}.
     * 
     * For more detail, please see the javadoc for {@link Interner#intern(Object)}.
     * 
     * @see Interner#intern(Object)
     * 
     * @param internee A {@link String} instance to be interned.
     * @return Interned {@link String} instance.
     */
    public static String intern(final String internee) {
        return InstanceHolder.INSTANCE.intern(internee);
    }

    /**
     * Prevents instantiation.
     */
    private WeakStringInterner() {
        throw new AssertionError("This class cannot be instantiated");
    }
}
