package SelveVik;

/**
 * Builds JSON text step by step (the Swagger and OpenAPI documents): objects, arrays, keys and
 * values, with the commas between members put in as it goes. A builder may also hold a bare list
 * of members or values that another builder takes in with appendRaw.
 */
class JsonBuilder {

	private final StringBuilder text = new StringBuilder();
	/** True after a complete value or member, so the next one is preceded by a comma. */
	private boolean needComma = false;

	private void separate() {
		if (needComma)
			text.append(',');
	}

	public JsonBuilder beginObject() {
		separate();
		text.append('{');
		needComma = false;
		return this;
	}

	public JsonBuilder endObject() {
		text.append('}');
		needComma = true;
		return this;
	}

	public JsonBuilder beginArray() {
		separate();
		text.append('[');
		needComma = false;
		return this;
	}

	public JsonBuilder endArray() {
		text.append(']');
		needComma = true;
		return this;
	}

	/** Starts a member: the value that follows (object, array, raw text) belongs to this key. */
	public JsonBuilder key(String name) {
		separate();
		StringUtil.appendJsonString(name, true, text);
		text.append(':');
		needComma = false;
		return this;
	}

	/** A member with a string value. */
	public JsonBuilder putString(String name, String value) {
		key(name);
		StringUtil.appendJsonString(value, true, text);
		needComma = true;
		return this;
	}

	public JsonBuilder put(String name, String value) {
		return putString(name, value);
	}

	/** A member whose value is quoted as a string when quote is set, else written as given (JSON text). */
	public JsonBuilder put(String name, String value, boolean quote) {
		if (quote)
			return putString(name, value);
		key(name);
		text.append(value);
		needComma = true;
		return this;
	}

	/** A string element of an array. */
	public JsonBuilder addValue(String value) {
		separate();
		StringUtil.appendJsonString(value, true, text);
		needComma = true;
		return this;
	}

	public JsonBuilder addElement(String value) {
		return addValue(value);
	}

	/** JSON text written as given: a value, or the members or elements another builder holds. */
	public JsonBuilder appendRaw(String json) {
		if (json == null || json.length() == 0)
			return this;
		separate();
		text.append(json);
		needComma = true;
		return this;
	}

	public JsonBuilder addRaw(String json) {
		return appendRaw(json);
	}

	public JsonBuilder reset() {
		text.setLength(0);
		needComma = false;
		return this;
	}

	/** Clears the builder for the next entry (reset's other name). */
	public JsonBuilder nextEntry() {
		return reset();
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
