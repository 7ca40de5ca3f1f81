/*
 * Gives int constants a readable toString. On first use, while holding a lock on valuesByKey, it
 * scans the class's public static final fields of its own type and records which field holds each
 * value. Later calls print that field's name, or the plain number when no field matches. Equality
 * and hashing depend only on value, so any equal instance finds the same name.
 */
package com.google.common.logging;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * Reflectively maps values to the names of fields that are constants
 * of this type.
 *
 */
public class NamedIntConstant implements IntValueSource, ConstantMarker, Serializable {

  public final int value;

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
      // Adding then multiplying yields value times 31, wrapping on overflow; for example, 3 hashes
      // to 93.
      hc *= 31;
      return hc;
    }
  }

  private static boolean initialized = false;

  private final static HashMap<Key, NamedIntConstant> valuesByKey =
    new HashMap<Key, NamedIntConstant>();

  private static final HashMap<NamedIntConstant, Field> fieldsByValue =
    new HashMap<NamedIntConstant, Field>();

  private NamedIntConstant(int value) {
    this.value = value;
  }

  /**
   * This is the only constructor callable from outside the class; it delegates to the private one.
   */
  NamedIntConstant(int value, byte unused) {
    this(value);
  }

  @Override
  public final int getValue() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof NamedIntConstant) {
      return value == ((NamedIntConstant) o).value;
    }
    return false;
  }

  @Override
  public int hashCode() {
    int hc = 0;
    hc += value;
    hc *= 31;
    return hc;
  }

  @Override public String toString() {
    synchronized (valuesByKey) {
      if (!initialized) {
        // If a field read throws, initialized stays false, so a later call scans again.
        for (Field field : NamedIntConstant.class.getFields()) {
          int modifiers = field.getModifiers();
          if (NamedIntConstant.class.equals(field.getType())
              && Modifier.isPublic(modifiers)
              && Modifier.isStatic(modifiers)
              && Modifier.isFinal(modifiers)) {
            try {
              NamedIntConstant constant = (NamedIntConstant) field.get(null);
              // Fields sharing a value share a key, so the one scanned last wins, and getFields
              // returns fields in no fixed order.
              valuesByKey.put(new Key(constant.value), constant);
              fieldsByValue.put(constant, field);
            } catch (IllegalAccessException e) {
              throw new RuntimeException(e);
            }
          }
        }
        initialized = true;
      }
    }
    Field field = fieldsByValue.get(this);
    return field == null ? String.valueOf(value) : field.getName();
  }
}
