package SelveVik;

import java.io.File;
import java.io.IOException;

/**
 * File and wait helpers for FileLockHandler: a lock on a file is the file "path.lock", taken by
 * creating it and released by deleting it.
 */
final class SystemUtil
{
	private SystemUtil()
	{
	}

	static boolean isEmpty(String value)
	{
		return StringUtil.isEmpty(value);
	}

	static boolean fileExists(File file)
	{
		return file != null && file.exists();
	}

	static boolean exists(String path)
	{
		return !isEmpty(path) && new File(path).exists();
	}

	/**
	 * Takes the lock on path by creating path.lock, which fails while another holder has it.
	 * Returns the lock file's path, or "" when the lock is held elsewhere. The owner, when given,
	 * is written into the lock file.
	 */
	static String acquireLock(String owner, String path) throws IOException
	{
		File lock = new File(path + ".lock");
		if (!lock.createNewFile())
			return "";
		if (!isEmpty(owner))
			java.nio.file.Files.write(lock.toPath(), owner.getBytes("UTF-8"));
		return lock.getPath();
	}

	/** The file's last modification time, 0 when it does not exist. */
	static long getLastModified(String path)
	{
		return new File(path).lastModified();
	}

	static boolean deleteIfExists(String path)
	{
		File file = new File(path);
		return file.exists() && file.delete();
	}

	/**
	 * Waits on the monitor for at most the given milliseconds. An interrupt ends the wait; when
	 * the wait is interruptible the thread's interrupt flag is set again.
	 */
	static void waitFor(Object monitor, long millis, boolean interruptible)
	{
		synchronized (monitor)
		{
			try
			{
				monitor.wait(millis);
			}
			catch (InterruptedException e)
			{
				if (interruptible)
					Thread.currentThread().interrupt();
			}
		}
	}
}
