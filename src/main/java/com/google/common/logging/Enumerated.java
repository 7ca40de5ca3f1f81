package com.google.common.logging;

/** Marks a type whose instances form a fixed set of constants. */
public interface Enumerated {}
