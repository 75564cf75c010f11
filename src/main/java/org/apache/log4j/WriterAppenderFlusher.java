/*
 * Flushes a WriterAppender's writer on demand while holding the appender's lock; the log4j package
 * grants access to qw.
 */
package org.apache.log4j;

import org.apache.log4j.helpers.QuietWriter;

public class WriterAppenderFlusher {
    public static void flush(WriterAppender appender) {
        synchronized(appender) {
            QuietWriter writer = appender.qw;
            // An appender without a writer is skipped.
            if (writer != null) {
                writer.flush();
            }
        }
    }
}
