package com.google.common.logging;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * A base class for a constant that maps onto an integer.
 *
 */
public class IntConstant implements
    ValueCarrier, Enumerated, Keyed, IntValued, Serializable {

  private static boolean initialized = false;

  private final static HashMap<Key, IntConstant> valuesByKey =
    new HashMap<Key, IntConstant>();

  private static final HashMap<IntConstant, Field> fieldsByValue =
    new HashMap<IntConstant, Field>();

  /**
   * Reflectively collects the public static final constants of this class, once.
   */
  private static void initConstants() {
    // Guards the initialized flag and both maps so the scan runs once even under concurrent first
    // use.
    synchronized (valuesByKey) {
      if (initialized) {
        return;
      }
      for (Field field : IntConstant.class.getFields()) {
        int modifiers = field.getModifiers();
        // Only public static final fields declared with exactly this class's type are collected.
        if (IntConstant.class.equals(field.getType())
            && Modifier.isPublic(modifiers)
            && Modifier.isStatic(modifiers)
            && Modifier.isFinal(modifiers)) {
          try {
            IntConstant constant = (IntConstant) field.get(null);
            valuesByKey.put(new Key(constant.value), constant);
            // Constants with equal values collapse into one entry; the last field scanned wins.
            fieldsByValue.put(constant, field);
          } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
          }
        }
      }
      initialized = true;
    }
  }
  
  /**
   * Returns null when no constant holds the value.
   */
  private static IntConstant lookup(int value) {
    initConstants();
    Key key = new Key(value);
    return valuesByKey.get(key);
  }
  
  /**
   * Reflectively get the constant for an int value, or null if there is none.
   */
  public static IntConstant forValue(int value) {
    return lookup(value);
  }
  
  /**
   * Private constructor to take the value.
   * @param value
   */
  private IntConstant(int value) {
    this.value = value;
  }

  /**
   * The byte argument is ignored; this package-private form only reaches the private constructor.
   */
  IntConstant(int value, byte unused) {
    this(value);
  }

  /** The constant's value */
  private final int value;
  
  /** Once we read a value, it is fixed. */
  @Override
  public final int getValue() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    // Equality uses getValue(), so any IntValued with the same value matches.
    if (o instanceof IntValued) {
      return value == ((IntValued) o).getValue();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int hc = 0;
    hc += value;
    // Value times 31, e.g. 7 gives 217.
    hc *= 31;
    return hc;
  }

  @Override
  public String toString() {
    initConstants();
    Field field = fieldsByValue.get(this);
    return field == null ? String.valueOf(value) : field.getName();
  }

  /** The keys by which we access a constant by id */
  private static final class Key {
    private final int value;
    Key(int value) {
      this.value = value;
    }
    @Override public final boolean equals(Object o) {
      if (o instanceof Key) {
        return value == ((Key) o).value;
      }
      return false;
    }
    @Override public final int hashCode() {
      int hc = 0;
      hc += value;
      hc *= 31;
      return hc;
    }
  }
}
