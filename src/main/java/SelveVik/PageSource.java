package SelveVik;

/**
 * Version byte at the start of a table or memo header. For a .dbf file it tells which memo file
 * goes with the table: .FPT for the FoxPro versions, .DBT for dBASE III and dBASE IV.
 */
final class PageSource {

	/** Memo headers carry no version byte. */
	public static final PageSource DEFAULT = new PageSource((byte) 0x00);
	/** FoxBASE+/dBASE III PLUS table without memo. */
	public static final PageSource PLAIN = new PageSource((byte) 0x03);
	/** FoxPro 2.x table with a .FPT memo. */
	public static final PageSource FPT_MEMO_1 = new PageSource((byte) 0xF5);
	/** Visual FoxPro table. */
	public static final PageSource FPT_MEMO_2 = new PageSource((byte) 0x30);
	/** Visual FoxPro table with an autoincrement field. */
	public static final PageSource FPT_MEMO_3 = new PageSource((byte) 0x31);
	/** dBASE III PLUS table with a .DBT memo. */
	public static final PageSource DBT_MEMO = new PageSource((byte) 0x83);
	/** dBASE IV table with a .DBT memo. */
	public static final PageSource DBT_MEMO_SHORT = new PageSource((byte) 0x8B);

	private final byte code;

	private PageSource(byte code) {
		this.code = code;
	}

	public byte getCode() {
		return code;
	}

	@Override
	public String toString() {
		return "0x" + Integer.toHexString(code & 0xFF);
	}
}
