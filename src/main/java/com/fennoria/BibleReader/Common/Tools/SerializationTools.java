package com.fennoria.BibleReader.Common.Tools;

import java.io.Serializable;

import app.norvonia.core.type.EZSerialization;

public class SerializationTools {
	// Gives null when the object cannot be serialized.
	public static byte[] serialize(Object obj) {
		return (obj == null || obj instanceof Serializable) ? EZSerialization.serialize((Serializable) obj) : null;
	}

	// Gives null when the bytes do not hold an object of a known class.
	public static Object deserialize(byte[] data) {
		return EZSerialization.deserialize(data);
	}
}
