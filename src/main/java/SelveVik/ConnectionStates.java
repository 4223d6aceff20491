/*
 * Groups an ack manager with sent and received trackers so that reset() clears all three together.
 */
package SelveVik;

class ConnectionStates {
  	public JwsHeader ackManager = new JwsHeader();
  	
  	public TextBuffer sentTracker = new TextBuffer();
  	
  	public TextBuffer receivedTracker = new TextBuffer();
  
  	public void reset() {
    	this.ackManager.reset();
    	this.sentTracker.clear();
    	this.receivedTracker.clear();
  	}
}
