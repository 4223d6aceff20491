/*
 * Offers read and write locking over one of two mechanisms picked at construction: mode 1 uses a
 * FileReadWriteLock on the given file with timeouts, and any other mode uses an in-process
 * ReentrantReadWriteLock. acquire and release map to the write lock, begin and end to the read
 * lock, and each unlock must pair with a lock of the same kind.
 */
package SelveVik;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LockWrapper {
	private int mode;
	private FileReadWriteLock fileLock;
	private Lock readLock= null;
	private Lock writeLock= null;

	public LockWrapper() {
		this(0, null);
	}

	public LockWrapper(int modevar, String filename) {
		mode= modevar;
		// mode 1 locks through a file, any other mode in process
		if (mode == 1) {
			fileLock= new FileReadWriteLock(filename);
		} else {
			ReadWriteLock lock= new ReentrantReadWriteLock();
			readLock= lock.readLock();
			writeLock= lock.writeLock();
		}
	}

	/**
	 * Takes the read lock with a timeout of 1000.
	 */
	public void lockRead() throws CodedException2 {
		lockReadTimeout(1000);
	}

	public void lockReadTimeout(int timeout) throws CodedException2 {
		if (mode == 1)
			fileLock.acquireReadLock(timeout);
		else
			readLock.lock();
	}

	public void unlockRead() throws CodedException2 {
		if (mode == 1)
			fileLock.releaseReadLock();
		else
			readLock.unlock();
	}

	public void lockWrite() throws CodedException2 {
		lockWriteTimeout(1000);
	}

	public void lockWriteTimeout(int timeout) throws CodedException2 {
		if (mode == 1)
			fileLock.acquireWriteLock(timeout);
		else
			writeLock.lock();
	}

	public void unlockWrite() throws CodedException2 {
		if (mode == 1)
			fileLock.releaseWriteLock();
		else
			writeLock.unlock();
	}

	// The file lock behind a mode 1 wrapper (null in process): schema file generation locks only
	// through a file. Writers (SysScriptConnection) take it for writing, readers
	// (MetadataProvider) for reading.
	public FileReadWriteLock getHolder() {
		return fileLock;
	}

	/**
	 * Returns the same file lock as getHolder.
	 */
	public FileReadWriteLock getCache() {
		return fileLock;
	}

	public void acquire() throws CodedException2 {
		lockWrite();
	}

	public void release() throws CodedException2 {
		unlockWrite();
	}

	public void begin() throws CodedException2 {
		lockRead();
	}

	public void end() throws CodedException2 {
		unlockRead();
	}

	public CodedException2 getError() {
		if (mode == 1 && fileLock != null)
			return fileLock.getError();
		else
			return null;
	}
}
