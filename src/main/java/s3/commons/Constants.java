/*
 * Holds shared string constants; the private constructor prevents instantiation.
 */
package s3.commons;

public final class Constants {
    private Constants() { }
    public static final String LOGSCAN = "LOGSCAN";
}
