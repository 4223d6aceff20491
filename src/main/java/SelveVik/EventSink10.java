/*
 * Callback interface with twelve void methods through which an implementation receives events as
 * strings and ints; none of them returns anything to the caller.
 */
package SelveVik;

public interface EventSink10
{
	void onEventA(final String p0, final String p1, final int p2, final String p3);
	
	void onEventB(final String p0, final String p1, final String p2);
	
	void onFlush();
	
	void onEventC(final String p0, final String p1, final int p2, final String p3);
	
	void onCodeMessage(final int p0, final String p1);
	
	void onPair(final String p0, final String p1);
	
	void onQuad(final String p0, final String p1, final String p2, final String p3);
	
	void onTripleB(final String p0, final String p1, final String p2);
	
	void onTripleC(final String p0, final String p1, final String p2);
	
	void onSingle(final String p0);
	
	void onQuadB(final String p0, final String p1, final String p2, final String p3);
	
	/**
	 * The one event that mixes three ints and five strings in a single call.
	 */
	void onDetailedEvent(final int p0, final String p1, final int p2, final String p3, final String p4, final String p5, final String p6, final int p7);
}
