// Stand-in for the AIR runtime's Java API (com.adobe.fre), which only the runtime provides.
// newObject(boolean) and newObject(int) stand for the values ActionScript passes as arguments.
package com.adobe.fre;

/**
 * An ActionScript value. Reading it as another type fails, as it does in the runtime.
 */
public class FREObject {

	private final Object value;

	private FREObject(Object value) {
		this.value = value;
	}

	public static FREObject newObject(String value) {
		return new FREObject(value);
	}

	public static FREObject newObject(boolean value) {
		return new FREObject(value);
	}

	public static FREObject newObject(int value) {
		return new FREObject(value);
	}

	public String getAsString() {
		return as(String.class);
	}

	public boolean getAsBool() {
		return as(Boolean.class);
	}

	public int getAsInt() {
		return as(Integer.class);
	}

	private <T> T as(Class<T> type) {
		if (!type.isInstance(value)) {
			// Throws IllegalStateException here, where the AIR runtime throws
			// FRETypeMismatchException for a value of the wrong type.
			throw new IllegalStateException("type mismatch: " + value + " is not a "
					+ type.getSimpleName());
		}
		return type.cast(value);
	}
}
