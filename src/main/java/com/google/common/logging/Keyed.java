package com.google.common.logging;

/** Marks a type whose instances are looked up by a key. */
public interface Keyed {}
