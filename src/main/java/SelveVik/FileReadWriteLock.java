/*
 * Locks a file shared between processes, paired with an in-process read/write lock. The
 * constructor resolves the path and opens the file, storing any failure so that every acquire
 * rethrows it. Each acquire takes the in-process lock first, then polls for a whole-file lock
 * every 100 ms until the timeout. The file lock is shared for readers and exclusive for writers. A
 * caller must pair each acquire with the matching release on the same object.
 */
package SelveVik;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

// Combines an in-process read/write lock with a lock on a shared file across processes.
class FileReadWriteLock
{
	/**
	 * Static, so tryLock and release calls from every instance in this process are serialized on
	 * one monitor.
	 */
	private static Object LOCK = new Object();
	
	private String path;
	private RandomAccessFile file = null;
	private FileChannel channel = null;
	private FileLock fileLock = null;
	
	private Lock readLock = null;
	private Lock writeLock = null;
	private CodedException2 error;

	public FileReadWriteLock(String path)
	{
		// A bare file name such as "app.lock" has no parent and is placed under java.io.tmpdir;
		// any other path is used as given.
		if (new File(path).getParent() == null)
		{
			try
			{
				this.path = StringUtil.resolvePath(StringUtil.getSystemProperty("java.io.tmpdir", ""), path);
			}
			catch (Exception ex)
			{
				this.error = new CodedException2("SystemProperty", StringUtil.getMessage(ex), ex);				
			}
		}
		else this.path = path;
		
		if (this.path != null)
		{
			try
			{
				// Mode "rw" creates the file if it is missing; an open failure is stored and
				// surfaces at the next acquire.
				this.file = new RandomAccessFile(this.path, "rw");
				this.channel = file.getChannel();
			}
			catch (Exception ex) { this.error = new ClientException(StringUtil.getMessage(ex)); }
		}
		
		ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
		readLock = lock.readLock();
		writeLock = lock.writeLock();
	}
	
	public CodedException2 getError() { return this.error; }
	
	public void acquireReadLock(int timeoutMillis) throws CodedException2
	{
		if (this.error != null) throw this.error;
		
		// The in-process lock is taken before the file lock and is released if the timeout
		// expires or the file lock fails.
		readLock.lock();

		OverlappingFileLockException ex = null;
		// Absolute deadline; the loop below runs only while the current time is before it.
		long l = System.currentTimeMillis() + (long)timeoutMillis;
		
		while(System.currentTimeMillis() < l)
		{
			synchronized(LOCK)
			{
				try
				{
					ex = null;
					if (channel != null)
					{
						// Locks the whole file range as shared. tryLock returns null when another
						// process holds a conflicting lock, and a success breaks out with ex left
						// null.
						this.fileLock = channel.tryLock(0, Long.MAX_VALUE, true);
						if (this.fileLock != null) break;
						// A null result is treated like an overlap, so the loop sleeps and retries
						// instead of failing at once.
						ex = new OverlappingFileLockException();
					}
				}
				catch (OverlappingFileLockException e) { ex = e; }
				catch (IOException e) { readLock.unlock(); throw new ClientException(e); }
			}
			if (ex != null)
			{
				// An interrupt is recorded and polling continues until the deadline.
				try { Thread.sleep(100); }
				catch (InterruptedException e) { InterruptScope.markInterrupted(e); }
			}
		}
		
		// If the last attempt still failed, the in-process lock is dropped so the caller is not
		// left holding half of the lock.
		if (ex != null) { readLock.unlock(); throw new CodedException2("ProcessReaderWriterLock", "This operation returned because the timeout period expired."); }
	}
	
	public void releaseReadLock() throws CodedException2
	{
		synchronized(LOCK)
		{
			// Releases the in-process lock, then the file lock, under the shared monitor.
			readLock.unlock();
			if (fileLock != null)
			{
				try { fileLock.release(); }
				catch (IOException e) { throw new ClientException(e); }
				this.fileLock = null;
			}
		}
	}
	
	public void acquireWriteLock(int timeoutMillis) throws CodedException2
	{
		if (error != null) throw error;
		
		writeLock.lock();

		OverlappingFileLockException ex = null;
		long l = System.currentTimeMillis() + (long)timeoutMillis;
		
		while(System.currentTimeMillis() < l)
		{
			synchronized(LOCK)
			{
				try
				{
					ex = null;
					if (channel != null)
					{
						// Exclusive whole-file lock; otherwise the same retry path as the read
						// lock.
						this.fileLock = channel.tryLock(0, Long.MAX_VALUE, false);
						if (this.fileLock != null) break;
						ex = new OverlappingFileLockException();
					}
				}
				catch (OverlappingFileLockException e) { ex = e; }
				catch (IOException e) { writeLock.unlock(); throw new ClientException(e); }
			}
			if (ex != null)
			{
				try { Thread.sleep(100); }
				catch (InterruptedException e) { InterruptScope.markInterrupted(e); }
			}
		}
		
		if (ex != null) { writeLock.unlock(); throw new CodedException2("ProcessReaderWriterLock", "This operation returned because the timeout period expired."); }
	}
	
	public void releaseWriteLock() throws CodedException2
	{
		synchronized(LOCK)
		{
			writeLock.unlock();
			if (fileLock != null)
			{
				try { fileLock.release(); }
				catch (IOException e) { throw new ClientException(e); }
				this.fileLock = null;
			}
		}
	}
	
	protected void finalize() throws java.lang.Throwable
	{
		// Closes the channel before the file that opened it.
		if (channel != null) channel.close();
		if (file != null) file.close();
		super.finalize();
	}	
}
