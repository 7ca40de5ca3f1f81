package com.google.common.logging;

/** A type that holds an int value. */
public interface IntValued {
  int getValue();
}
