package SelveVik;

/**
 * The values of a MySQL OK packet: affected rows, last insert id, warning count and info text
 * (a null info gives "Records: n Warnings: n").
 */
class OkPacketInfo {
	private final int affectedRows;

	private final int lastInsertId;

	private final int warnings;

	private final String info;

	OkPacketInfo(int affectedRows, int lastInsertId, int warnings, String info) {
		this.affectedRows = affectedRows;
		this.lastInsertId = lastInsertId;
		this.warnings = warnings;
		this.info = info;
	}

	public int getAffectedRows() {
		return this.affectedRows;
	}

	public int getLastInsertId() {
		return this.lastInsertId;
	}

	public int getWarnings() {
		return this.warnings;
	}

	public String getInfo() {
		return this.info;
	}
}
