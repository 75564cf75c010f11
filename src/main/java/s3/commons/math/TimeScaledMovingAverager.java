package s3.commons.math;

import s3.commons.dateTime.SystemTime;

/**
 * This class implements a variant on SimpleBucketizedMovingAverager where
  * getAverage divides by the number of elapsed buckets until a full window
  * has passed.
  */

 public class TimeScaledMovingAverager extends SimpleBucketizedMovingAverager {
     private final long startTime;
     public TimeScaledMovingAverager(final long timeHorizonMs, 
             final long timeUnitMs, 
             final SystemTime.TimeSource timeSrc) {
         
         super(timeHorizonMs, timeUnitMs, 0, timeSrc);
         this.startTime=timeSrc.now();
    }
      
    /**
      * @return the moving average for the window specified
      */
     @Override
     public synchronized double getAverage(){
         final long timeDeltaInBuckets = Math.max(1, (timeSrc.now() - startTime)
                                                     /bucketSizeMs);
         if (timeDeltaInBuckets < dataPointBuckets.length)
             return ((double)getNumDataPoints()) / timeDeltaInBuckets;  
         
         return super.getAverage();
     }
 }
