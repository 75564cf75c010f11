package s3.commons.lang;

public class S3FormattedMessage
{
  public final String origin;
  public final String message;
  public final Object[] keyValuePairs;
  private final String formattedString;
  private Throwable throwable;

  public S3FormattedMessage(String origin, String message, Object... keyValuePairs)
  {
    this.origin = origin;
    this.message = message;
    this.keyValuePairs = keyValuePairs;
    this.formattedString = toS3Format(origin, message, keyValuePairs);
    if (0 < keyValuePairs.length && keyValuePairs[keyValuePairs.length - 1] instanceof Throwable)
      this.throwable = (Throwable)keyValuePairs[keyValuePairs.length - 1];
  }

  /**
   * If the last of the message key value pairs is a Throwable, this call will return that Throwable
   */
  public Throwable getThrowable() {
    return throwable;
  }
  
  public void setThrowable(Throwable throwable) {
    this.throwable = throwable;
  }

  @Override
  public String toString()
  {
    return formattedString;
  }

  /**
   * Like {@code toString()} but this doesn't require a S3FormattedMessage instance  
   */
  public static String toS3Format(String origin, String message, Object... keyValuePairs)
  {
    int n = keyValuePairs.length;
    StringBuilder sb = new StringBuilder(origin.length() + message.length() + (40 * n));
    sb.append(origin).append(" - ").append(message).append(";");
    
    // don't do anything with the throwable if it's the last parameter
    // also, make sure the last key value is indeed a throwable
    if (n > 0 && keyValuePairs[n - 1] instanceof Throwable) n--;

    for (int i = 0; i < n; ++i)
    {
      if (i > 0) sb.append(",");
      
      sb.append(" ").append(keyValuePairs[i]);
      if (++i < n)
        sb.append(": ").append(keyValuePairs[i]);
    }
    return sb.toString();
  }
}
