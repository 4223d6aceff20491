/*
 * Runs as a background consumer of a shared Vector of CodeMessage entries. run calls init, then
 * repeatedly takes the whole queue as a batch and passes each entry to processItem, and finally
 * calls close. The loop ends after a stop request once one more batch has been drained, after 2000
 * ms pass with no entries, or on any exception. flush lets producers wait on the same queue until
 * it has been taken or the writer has finished.
 */
package SelveVik;

import java.util.Calendar;
import java.util.Vector;

abstract class QueuedLogWriter implements Runnable {
  	protected static Object lock = new Object();
  	
  	protected String target;
  	
  	private Vector queue;
  	
  	private boolean finished;
  	
  	private String label;
  
  	public QueuedLogWriter(String label, String target, Vector queue) {
    	this.label = label;
    
    	this.target = target;
    
    	this.queue = queue;
    
    	this.finished = false;
  	}
  	
  	@Override
  	public void run() {
    	this.finished = false;
    	
    	// With no target, the writer finishes at once and neither init nor close is called.
    	if (StringUtil.isEmpty(this.target)) {
      		this.finished = true;
      		return;
    	} 
    
    	try {
      		init();
      
      		boolean terminate = false;
      		long expiry = now() + 2000L;
      
      		while (true) {
        		if (this.finished) {
          			// terminate is set before the next drain, so entries queued before stop() are
          			// still processed before the break below.
          			terminate = true;
        		}

        		Vector keys;
        
        		synchronized (this.queue) {
          			// Copying and clearing under the lock lets producers keep adding entries while
          			// processItem runs.
          			keys = (Vector) this.queue.clone();
          			this.queue.clear();
        		} 

        		int count = keys.size();
        		if (now() > expiry && count == 0) {
          			break;
        		}

        		for (int i = 0; i < count; i++) {
          			CodeMessage entry = (CodeMessage) keys.get(i);
          			// isLast is true only for the final entry of this batch.
          			processItem(entry.getCode(), entry.getMessage(), (i == count - 1));
        		} 

        		synchronized (this.queue) {
          			if (this.finished && terminate) {
            			break;
          			}
          			if (count == 0) {
            		// When idle, it waits up to 100 ms on the queue monitor; a non-empty batch
            		// instead pushes the idle deadline 2000 ms ahead.
            		waitFor(this.queue, 100);
          			} else {
            		expiry = now() + 2000L;
          			}
        		} 
      		} 
    	} catch (Exception ignore) {
    	} finally {
      		try {
        		close();
        		this.finished = true;
      		} catch (Exception ignore) {
      		} 
    	} 
  	}
  	
  	public void stop() {
    	this.finished = true;
  	}

  	/**
  	 * Returns once the writer thread has taken every queued entry, or has finished. Waiting
  	 * releases the queue's monitor, so a caller may hold it.
  	 */
  	public void flush() {
    	synchronized (this.queue) {
      		while (!this.queue.isEmpty() && !this.finished) {
        		waitFor(this.queue, 100);
      		}
    	}
  	}
  	
  	protected abstract void init() throws Exception;
  	
  	protected abstract void processItem(int code, String message, boolean isLast) throws Exception;
  	
  	protected abstract void close() throws Exception;
  	
  	protected String getLabel() {
    	return this.label;
  	}
  	
  	private static void waitFor(Object obj, int time) {
    	try {
      		// Object.wait requires the caller to hold obj's monitor, and each caller here is
      		// inside synchronized (queue).
      		obj.wait(time);
    	} catch (InterruptedException e) {
      		InterruptScope.markInterrupted(e);
    	} 
  	}
  
   	private static long now() {
		   return Calendar.getInstance().getTimeInMillis();
	  }
}
