/*
 * Holds four EdCoordinate buffers, each created with the object and publicly reassignable.
 */
package SelveVik;

class BufferSet {

	public EdCoordinate primaryBuffer = new EdCoordinate();
	public EdCoordinate secondaryBuffer = new EdCoordinate();
	public EdCoordinate tertiaryBuffer = new EdCoordinate();
	public EdCoordinate quaternaryBuffer = new EdCoordinate();
}
