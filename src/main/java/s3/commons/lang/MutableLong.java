/*
 * Holds one long that callers change in place through set, increment and decrement calls;
 * equality, hashing and ordering all follow the current value.
 */
package s3.commons.lang;

public class MutableLong implements Comparable<MutableLong> {

  private long value; 

  public MutableLong() {
    this(0L);
  }
  
  public MutableLong(long initialValue) {
    setValue(initialValue);
  }
  public void setValue(long newValue) {
    value = newValue;
  }

  public long getValue() {
    return value;
  }

  public void incrementValue() {
    value++;
  }
  
  public void incrementValue(long delta) {
    // Overflow wraps silently, as in plain long arithmetic.
    value += delta;
  }
  
  public void decrementValue() {
    value--;
  }

  public void decrementValue(long delta) {
    value -= delta;
  }

  /**
   * Since equality and the hash follow a mutable value, changing it while the object is a hash set
   * element or map key hides it from lookup.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof MutableLong)) return false;
    return this.value == ((MutableLong)o).value;
  }
  
  @Override
  public int hashCode() {
    // same as Long.hashCode()
    return (int)(value ^ (value >>> 32));
  }

  public int compareTo(MutableLong compareTo) {
    // A null argument ranks below every instance.
    if (compareTo == null) return 1;
    if (compareTo == this) return 0;
    if (this.value < compareTo.value) return -1;
    if (this.value == compareTo.value) return 0;
    return 1;
  }
  
  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
