package SelveVik;

/**
 * JSON_MAX: as JSON_MIN, giving the largest value.
 */
public class JsonMaxFunction extends JsonMinFunction {
	public JsonMaxFunction() {
		super("JSON_MAX", true);
	}
}
