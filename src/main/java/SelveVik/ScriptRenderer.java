/*
 * Contract for turning a ResultRow into a string, with or without context.
 */
package SelveVik;

public interface ScriptRenderer {
	String render(ResultRow row, String[] context) throws CodedException2;
	String renderDefault(ResultRow row) throws CodedException2;
	String describe() throws CodedException2;
}
