package SelveVik;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Character set of an environment, named by its code page. An unknown or empty name falls back to
 * DEFAULT, which maps every byte to one character.
 */
class Charsets implements CharsetSpec {

	public static final Charset DEFAULT = StandardCharsets.ISO_8859_1;

	private final int id;
	private final Charset charset;
	private final boolean binary;

	public Charsets(int id, String codePage, boolean binary) {
		this.id = id;
		this.charset = lookup(codePage);
		this.binary = binary;
	}

	private static Charset lookup(String name) {
		if (name == null || name.trim().length() == 0)
			return DEFAULT;
		try {
			return Charset.forName(name.trim());
		} catch (IllegalArgumentException e) {
			return DEFAULT;
		}
	}

	public int getId() {
		return id;
	}

	@Override
	public Charset getCharset() {
		return charset;
	}

	@Override
	public boolean isBinary() {
		return binary;
	}
}
