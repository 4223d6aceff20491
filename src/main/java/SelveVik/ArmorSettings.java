/*
 * Holds a version string, an encoding name and a passive flag; the constructor and reset both set
 * them to "1.0", "utf-8" and true.
 */
package SelveVik;

public class ArmorSettings extends BaseObject {
	private String version;
	private String encoding;
	private boolean passive;

	public ArmorSettings() {
		this.version = "1.0";
		this.encoding = "utf-8";
		this.passive = true;
	}

	public void reset() {
		this.version = "1.0";
		this.encoding = "utf-8";
		this.passive = true;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		ArmorSettings clone = (ArmorSettings) super.clone();
		return clone;
	}
}
