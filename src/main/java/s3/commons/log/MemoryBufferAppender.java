package s3.commons.log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Keeps the most recent events per log level in separate ring buffers. Each level has its own
 * capacity, and events are stored only under their exact level.
 */
public class MemoryBufferAppender extends AppenderSkeleton {
  private final Map<Level, LoggingEvent[]> logBuffers = new HashMap<Level, LoggingEvent[]>();
  private final Map<Level, Integer> logBuffersStartingIndex = new HashMap<Level, Integer>();
  private final Map<Level, Integer> logBuffersEndingIndex = new HashMap<Level, Integer>();
  private final Map<Level, Integer> maxCapacities = new HashMap<Level, Integer>();
  private int defaultCapacity = 10;

  public MemoryBufferAppender() {
  }
  
  /**
   * gets the levels of logs that are being remembered.
   */
  public Set<Level> getAllLevels() {
    return new HashSet<Level>(maxCapacities.keySet());
  }
  
  /**
   * Sets the level capabilities, a comma separated list of level and cap pairs. 
   * example acceptable string = level:cap,level:cap,level:cap,level:cap,.....
   * If a cap is not provided for a level, the capacity will default to the default capacity
   * If a cap is malformed, only the cap will be defaulted not the entire pair
   * Unrecognized level names are ignored.
   * ALL and OFF may be set, but set the behavior is undefined.
   * Example: Warn will not pick up ERROR since Error is not explictly defined.
   * @param levelCapPairs
   */
  public synchronized void setLevelCap(String levelCapPairs) {
    String[] levelCapArray = levelCapPairs.split(",");
    for(int i=0; i<levelCapArray.length; i++) {
      String[] pair = levelCapArray[i].split(":");
      Level level = Level.toLevel(pair[0]);
      // Levels already configured, or already seen by append, keep their capacity, so the first
      // pair for a level wins.
      if(!maxCapacities.containsKey(level)) {
        // Level.toLevel falls back to DEBUG for unknown names, so DEBUG only counts when the name
        // really says debug.
        if (level.equals(Level.DEBUG) && !pair[0].equalsIgnoreCase(Level.DEBUG.toString())) {
          continue;
        }
        if (pair.length != 2) {
          maxCapacities.put(level, defaultCapacity);
        } else {
          int cap = 0;
          try {
            cap = Integer.parseInt(pair[1]);
          } catch (NumberFormatException e) {
            cap = defaultCapacity;
          } finally {
            maxCapacities.put(level, cap);            
          }
        }
      }
    }
  }
  
  /**
   * The default capacity to use for new levels
   * @param defCap the default capacity
   */
  public synchronized void setDefaultCapacity(int defCap) {
    defaultCapacity = defCap;
  }

  /**
   * The default capacity to use for new levels
   * @return defCap the default capacity
   */
  public synchronized int getDefaultCapacity() {
    return this.defaultCapacity;
  }

  /**
   * gets the messages from the requested log.  
   * 
   * @param level - the log level to retrieve messages from
   * @return all the messages from the requested log, or an empty list if nothing was logged at that level
   */
  public synchronized List<String> getMessages(Level level) {
    LoggingEvent[] buffer = logBuffers.get(level);
    if(buffer == null) {
      return new ArrayList<String>();
    }
    int startIndex = logBuffersStartingIndex.get(level);
    int endIndex = logBuffersEndingIndex.get(level);
    int currentIndex = startIndex;
    List<String> returnList = new ArrayList<String>(maxCapacities.get(level));
    
    // Walks from oldest to newest and wraps at the array end. When start == end there is nothing
    // to return.
    while (currentIndex != endIndex) {
      returnList.add(layout.format(buffer[currentIndex]));
      ++currentIndex;
      if (currentIndex >= buffer.length) {
        currentIndex = 0; 
      }
    }
    
    return returnList;
  }
  
  /**
   * Implementation of log4j appending.  This will run whenever the MemoryBufferAppender is defined as an appender.
   * appends the new log messages to the right buffer and manipulates the indexes as needed.
   */
  @Override
  protected synchronized void append(LoggingEvent event) {
    Level level = event.getLevel();
    
    if (!maxCapacities.containsKey(level)) {
      maxCapacities.put(level, defaultCapacity);
    }
    if(!logBuffers.containsKey(level)) {
      // One spare slot lets a full buffer (end just behind start) differ from an empty one (start
      // == end). Capacity 3 gives 4 slots holding at most 3 events. The size is fixed here, so
      // later capacity changes don't affect this level.
      logBuffers.put(level, new LoggingEvent[maxCapacities.get(level) + 1]);
      logBuffersStartingIndex.put(level, 0);
      logBuffersEndingIndex.put(level, 0);
    }
    
    
    LoggingEvent[] buffer = logBuffers.get(level);
    int startIndex = logBuffersStartingIndex.get(level);
    int endIndex = logBuffersEndingIndex.get(level);
    
    buffer[endIndex++] = event; // fill the ending position with new item and increment past endIndex

    if (endIndex >= buffer.length) { // wrap endIndex
      endIndex = 0;
    }
    
    // The buffer was full, so advance start to drop the oldest event.
    if (endIndex == startIndex) { // increment startIndex if it matches endIndex, drop one off the old
      ++startIndex;
    }
    
    if (startIndex >= buffer.length) { // wrap startIndex
      startIndex = 0;
    }
    logBuffersStartingIndex.put(level, startIndex);
    logBuffersEndingIndex.put(level, endIndex);
  }

  @Override
  public void close() {
  }

  @Override
  public boolean requiresLayout() {
    return true;
  }
}
