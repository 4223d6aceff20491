/*
 * Appends log lines to a UTF-8 file. When the date stamp for the chosen period changes, it closes
 * the file, renames it to an archive name and opens a fresh one. Writes, flushes and reopening all
 * run under the shared lock. Rolling happens inside processItem before the line is written, so the
 * first line of a new period lands in the new file.
 */
package SelveVik;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Vector;

class RollingFileAppender extends QueuedLogWriter
{
	private long bytesWritten;

	private RollingSchedule schedule = null;
	BufferedWriter writer = null;

	class RollingSchedule
	{
		private String archiveStamp = null;
		private String currentStamp = null;
		private SimpleDateFormat dateFormat = null;

		/**
		 * Empty or DAILY gives a daily stamp, WEEKLY a week-based year and week, and MONTHLY a
		 * month; any other value leaves the format null, so checkChanged always returns false and
		 * the file never rolls.
		 */
		RollingSchedule(String xstr)
		{
			// by default we use daily
			if (StringUtil.isEmpty(xstr) || StringUtil.equalsIgnoreCase("DAILY", xstr))
			{
				dateFormat = new java.text.SimpleDateFormat("yyyy_MM_dd");
			}
			else if (StringUtil.equalsIgnoreCase("WEEKLY", xstr))
			{
				dateFormat = new java.text.SimpleDateFormat("YYYY_ww");
			}
			else if (StringUtil.equalsIgnoreCase("MONTHLY", xstr))
			{
				dateFormat = new java.text.SimpleDateFormat("yyyy_MM");
			}
		}

		public String getArchiveStamp()
		{
			return archiveStamp;
		}

		public boolean checkChanged()
		{
			String xstr = formatNow();
			if (xstr == null)
			{
				return false;
			}
			// The first check only records the stamp, so no roll happens on the first line
			// written.
			if (currentStamp == null)
			{
				currentStamp = xstr;
				return false;
			}
			else
			{
				if (StringUtil.equalsIgnoreCase(currentStamp, xstr))
				{
					return false;
				}
				// The old stamp is kept to name the archive of the period that just ended.
				archiveStamp = currentStamp;
				currentStamp = xstr;
			}
			return true;
		}

		private String formatNow()
		{
			if (dateFormat == null)
			{
				return null;
			}
			return dateFormat.format(new java.util.Date());
		}
	}

	public RollingFileAppender(String objectName, String customLogPath, String xstr, Vector customLevels)
	{
		super(objectName, customLogPath, customLevels);
		bytesWritten = 0;
		schedule = new RollingSchedule(xstr);
	}

	@Override
	protected void init() throws Exception
	{
		synchronized (lock)
		{
			if (writer == null)
			{
				// Opens in append mode, so a restart keeps the earlier content of the current
				// file; this is skipped if a writer is already open.
				OutputStreamWriter owriter = new OutputStreamWriter(new java.io.FileOutputStream(target, true), "UTF-8");
				writer = new BufferedWriter(owriter);
				bytesWritten = 0;
			}

		}
	}

	@Override
	protected void processItem(int level, String xstr, boolean xbool) throws Exception
	{
		synchronized (lock)
		{
			if (writer != null && xstr != null)
			{
				rollIfNeeded();
				writer.write(xstr);
				writer.write(StringUtil.getSystemProperty("line.separator", "\r\n"));
				// Counts only the message's UTF-8 bytes, not the line separator; the buffer is
				// flushed when the caller asks or once more than 512,000 bytes have been counted.
				bytesWritten += StringUtil.toUtf8Bytes(xstr).length;

				if (xbool || bytesWritten > 512 * 1000)
				{
					writer.flush();
					bytesWritten = 0;
				}
			}
		}
	}

	@Override
	protected void close() throws Exception
	{
		synchronized (lock)
		{
			if (writer != null)
			{
				writer.close();
			}
			bytesWritten = 0;
			// Clearing writer lets init open the file again after a roll.
			writer = null;
		}
	}

	private void rollIfNeeded() throws Exception
	{
		// Runs while holding lock; close and init take the same lock again, which Java allows
		// because monitors are reentrant.
		if (schedule.checkChanged())
		{
			// first close
			close();
			renameArchive();
			init();
		}
	}

	private void renameArchive()
	{
		File orgFile = new File(target);
		File archiveFile;
		int attempt = 0;
		while (true)
		{
			String stamp = schedule.getArchiveStamp();
			if (attempt > 0)
			{
				stamp += "_" + attempt;
			}
			attempt++;
			String orgBaseName = orgFile.getName();
			String execName = "";
			int pos = orgBaseName.indexOf(".");
			if (pos > -1)
			{
				execName = orgBaseName.substring(pos + 1);
				orgBaseName = orgBaseName.substring(0, pos);
			}
			// Splits at the first dot, so "server.log" becomes "server-STAMP.log" and then
			// "server-STAMP_1.log" on later passes, while "a.b.log" becomes "a-STAMP.b.log".
			String archiveName = orgBaseName + "-" + stamp;
			if (execName.length() > 0)
			{
				archiveName += '.' + execName;
			}
			archiveFile = new File(orgFile.getParent(), archiveName);
			// The loop ends only when the archive name is unused; each pass adds a higher
			// numeric suffix to the stamp.
			if (!StringUtil.fileExists(archiveFile))
			{
				break;
			}
		}
		orgFile.renameTo(archiveFile);
	}

}
