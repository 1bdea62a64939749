/*
 * Writes a Serializable through an ObjectOutputStream into memory and Base64-encodes the bytes
 * without line breaks, giving a one-line string; deserialize decodes the same Base64 and reads the
 * object back. Any stream, decoding or class failure comes out as an unchecked RuntimeException
 * with the cause attached.
 */
package com.solvavik.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a Serializable object into a String that SharedPreferences can hold, and back.
 */
public class ObjectSerializer {
	public static String serialize(Serializable object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			// Closing flushes the object stream's buffer, so toByteArray sees the whole object.
			out.close();
			return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A missing preference (null) gives null.
	 */
	public static Object deserialize(String string) {
		if (string == null) {
			return null;
		}
		try {
			return new ObjectInputStream(new ByteArrayInputStream(Base64.decode(string, Base64.NO_WRAP))).readObject();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
