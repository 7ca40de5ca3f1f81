package com.google.common.logging;

/** A type that gives an int value. */
public interface IntValueSource {
  int getValue();
}
