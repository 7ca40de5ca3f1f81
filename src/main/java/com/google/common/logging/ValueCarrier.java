package com.google.common.logging;

/** Marks a type that carries a value. */
public interface ValueCarrier {}
