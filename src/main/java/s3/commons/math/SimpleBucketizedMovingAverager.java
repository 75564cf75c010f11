package s3.commons.math;

import java.util.Arrays;

import s3.commons.dateTime.SystemTime;

/**
 * Maintains a moving sum over a fixed time window.
 *  
 * The window is split into a ring of buckets, each covering bucketSizeMs
 * and holding the sum of the data points added during that interval.
 * The moving average is the total of all buckets divided by the number
 * of buckets.
 * 
 * When time advances past the end of the current bucket, the ring moves
 * forward and each bucket passed over is cleared, so the space taken by the
 * oldest bucket is reused for the newest one.
 */

public class SimpleBucketizedMovingAverager {

    // Array to hold buckets 
    // Index 0 to dataPointBuckets.length-1 contain sums
 protected final long       dataPointBuckets[];
    // The bucket size
    protected final long       bucketSizeMs;
    
    // Interface to get current time.
    protected final SystemTime.TimeSource timeSrc; 

    // Running total of all buckets, so the sum does not have to be
    // recomputed every time.
    private long               numDataPoints;
    
    // The index of the bucket that holds the current run.
    private int                currentIndex;
    
    // The time remaining until the next bucket starts.
    private long               timeToNextBucket;
    
    // The last time we aged.
    private long               timeLastUpdated;
    
    // Initialize the moving average buckets, each filled with the seed value.
    public SimpleBucketizedMovingAverager(final long timeWindowSizeMillis, 
                                          final long timeUnitMillis,
                                          final long seedValue ,
                                          final SystemTime.TimeSource timeSrc) {
        
      if (timeWindowSizeMillis <= 0) {
          throw new IllegalArgumentException(
                   "timeWindowSizeMillis should be greater than zero");
      }
      if(timeUnitMillis <=0) {
          throw new IllegalArgumentException(
                   "timeUnitMs should be greater than zero");
      }
      if (timeUnitMillis>timeWindowSizeMillis) {
          throw new IllegalArgumentException(
                   "timeUnitMs may not be greater than timeWindowSizeMillis");
      }
      if ((timeWindowSizeMillis / timeUnitMillis) >= Integer.MAX_VALUE) {
          throw new IllegalArgumentException(
             "generates too large a queue. consider revising the arguments");
      }
      this.timeSrc = timeSrc;
      final int numBuckets =    (int)(timeWindowSizeMillis / timeUnitMillis);
      this.dataPointBuckets = new long[numBuckets];
      Arrays.fill(dataPointBuckets, seedValue);
      this.numDataPoints    = seedValue * numBuckets;
      this.bucketSizeMs     = timeUnitMillis;
      this.currentIndex     = 0;
      this.timeToNextBucket = timeUnitMillis;
      this.timeLastUpdated  = timeSrc.now();
   }
    
    /**
     * This increments the current data point bucket by 1.
     * 
     * For example a variable for the site's hits
     * should call this everytime a hit occurs and it will maintain a moving
     * average of the number of hits over the window.
     */
    public synchronized void addDataPoint() {
        age();
        addToBucket(currentIndex,1);  
    }
   
    /**
     * This increments the current data point bucket by amount.
     */
    public synchronized void addDataPoint(long amount) {
        age();
        addToBucket(currentIndex, amount);  
    }
   
    /**
     * @return the moving average for the window specified
     */
    public synchronized double getAverage(){
        age();
        return ((double)numDataPoints)/dataPointBuckets.length; 
    }
    
    /**
     * @return the sum of data points in the last timeWindowSizeMs milliseconds.
     */
    public synchronized long getNumDataPoints(){
        age();
        return numDataPoints;
    }
   
    private void age(){
        final long current      = timeSrc.now();
        final long timeElapsed  = current - timeLastUpdated;
        if (timeElapsed>=timeToNextBucket)
        {  // There are buckets to be updated.
            long numBucketsToSkip = 1 + 
                             (timeElapsed - timeToNextBucket)/bucketSizeMs;
            
            // Never clear more than one full cycle of the ring.
           if (numBucketsToSkip>dataPointBuckets.length) 
               numBucketsToSkip = dataPointBuckets.length;
           for(int i=0;i<numBucketsToSkip;i++)
               updateBucket(incrementAndGetIndex(), 0);
           // Time remaining in the new current bucket
            timeToNextBucket  = 
                   bucketSizeMs - (timeElapsed - timeToNextBucket) % bucketSizeMs;
        }      
        else {
         // Update the actual time
         timeToNextBucket   -=  timeElapsed;
        }
        timeLastUpdated     = current;
    }
    private int incrementAndGetIndex(){
        currentIndex = (currentIndex+1) % dataPointBuckets.length;
        return currentIndex; 
     }
    
    private void updateBucket(int index , long newValue){
        final long originalValue  = dataPointBuckets[index];
        numDataPoints             -= originalValue;
        numDataPoints             += newValue;
        dataPointBuckets[index]   = newValue;
    }
    
    private void addToBucket(int index , long value){
        updateBucket(index , dataPointBuckets[index]+value);
    }   
 }
