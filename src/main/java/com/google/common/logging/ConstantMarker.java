package com.google.common.logging;

/** Marks a type whose instances are named constants. */
public interface ConstantMarker {}
