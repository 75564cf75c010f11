/*
 * Holds one int that callers change in place through set, increment and decrement calls, exposes
 * it as a Number, and compares and hashes instances by their current value.
 */
package s3.commons.lang;

public class MutableInteger extends Number implements Comparable<MutableInteger> {

  private static final long serialVersionUID = 5587343537521102725L;
  private int value; 

  public MutableInteger() {
    this(0);
  }
  
  public MutableInteger(int initialValue) {
    setValue(initialValue);
  }
  public void setValue(int newValue) {
    value = newValue;
  }

  public int getValue() {
    return value;
  }

  @Override public String toString() {
    return String.valueOf(value);
  }
  
  @Override public int intValue() {
    return value; 
  }
  
  @Override public long longValue() {
    return value;
  }
  
  @Override public float floatValue() {
    return value;
  }

  @Override public double doubleValue() {
    return value;
  }




  public void incrementValue() {
    value++;
  }
  
  /**
   * Adds with plain int arithmetic, so passing Integer.MAX_VALUE wraps around to a negative value.
   */
  public void incrementValue(int delta) {
    value += delta;
  }
  
  public void decrementValue() {
    value--;
  }

  
  public void decrementValue(int delta) {
    value -= delta;
  }

  
  /**
   * Equality and hashCode both follow the current value, so an instance should not be changed
   * while it is a key in a hash map or set.
   */
  @Override  public boolean equals(Object o) {
    if (!(o instanceof MutableInteger)) return false;
    return this.value == ((MutableInteger)o).value;
  }
  
  @Override public int hashCode() {
    return value;
  }
  
  /**
   * A null argument counts as smaller than any instance, so this returns 1 for it.
   */
  public int compareTo(MutableInteger compareTo) {
    if (compareTo == null) return 1;
    if (compareTo == this) return 0;
    if (this.value < compareTo.value) return -1;
    if (this.value == compareTo.value) return 0;
    return 1;
  }
}
