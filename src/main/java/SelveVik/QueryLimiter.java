/*
 * Enforces a usage cap per day, week or month, stored in a two-line file holding a date and a
 * count. start() only buffers an increment in memory. stop() takes the write lock, reads the file,
 * resets the count when the stored date belongs to an earlier period, and throws when the stored
 * count has reached the limit; otherwise it adds the buffered increments to the file. A limit of
 * zero or an empty path leaves filePath null, which turns both start and stop into no-ops.
 */
package SelveVik;

import java.util.concurrent.atomic.AtomicInteger;

class QueryLimiter implements Lifecycle {
	private int limit = 0;
	private DateGranularity period;
	/**
	 * Increments from start() not yet written; cleared only after a write in stop() completes.
	 */
	private AtomicInteger pending = new AtomicInteger(0);
	private String filePath;
	private LockWrapper lock;

	QueryLimiter(final String filePath, 
            final int limit, 
            final DateGranularity period 
            ) throws CodedException2 {
		this.limit = limit;
		this.period = period;
		
		if (this.limit != 0) {
		    // The lock id comes from the path's hash code, so limiters built with the same path
		    // string get the same id.
		    this.lock = new LockWrapper(1, filePath.hashCode() + "");
		    this.initFile(filePath);
		}
	}

	@Override
	public void start() {
		if (this.filePath == null) return;
		// Increments are only buffered in memory; they reach the file at the next stop.
		this.pending.getAndIncrement();
	}

	@Override
	public void stop() throws CodedException2 {
	    if (this.filePath == null) return;
	    
		// Everything up to the write runs between lockWrite and the unlock in finally, so an
		// exception such as the limit error still releases the lock.
		this.lock.lockWrite();
		try {
			final IndexedLabel counter = this.readCount();
			final int usageCount = this.countUsed(counter);
			// The check uses the stored count before pending increments are added, and a negative
			// limit skips it while counting continues. Example: stored 5 with limit 5 throws,
			// stored 4 passes. On a throw, pending stays buffered.
			if (this.limit > 0) {
				if(usageCount >= this.limit) {
					String type = "day";
					if (this.period == DateGranularity.DAY) {
						type = "day";
					} else if (this.period == DateGranularity.MONTH) {
						type = "month";
					} else {
						// Any period other than DAY and MONTH, both week kinds included, is
						// reported as a week.
						type = "week";
					}
	
					throw ErrorChainFactory.toSqlException(new ErrorDetails(ErrorCategory.DATA_SOURCE, 262148,
					        StringUtil.formatMessage("Query limit exceeded. Current: {0}, Limit: {1}/{2}",
									new String[] {usageCount + "", this.limit + "", type})));
				}
			}
	
			// Write if pending or no value found
			if (this.pending.get() > 0 || counter.label == null) {
				// The buffered increments are added to the count stored after any reset, and that
				// stored date is kept.
				final IndexedLabel stored = this.readCount();
				// When the file was missing, stored.label is null and writeCount fills in today's
				// date, so a first stop creates the file even with nothing pending.
				this.writeCount(stored.index + this.pending.get(), stored.label);
				this.pending.set(0);
			}
		} finally {
			this.lock.unlockWrite();
		}
	}

	/**
	 * An empty path, or one whose expansion is empty, leaves filePath null and so disables start
	 * and stop.
	 */
	private void initFile(final String filePath) 
	{
	    if (StringUtil.isEmpty(filePath)) {
	        return;
	    } else {
	        final String fullPath = StringUtil.expandPath(filePath);
	        if (!StringUtil.isEmpty(fullPath)) {
	        	this.filePath = fullPath;
	        } else {
	            this.filePath = null;
	        }
	    }
	}
	
	/**
	 * With no period or no stored date the stored count is returned unchanged. Otherwise the
	 * stored date is compared with today at the period's granularity, and an unparseable date
	 * counts as a rollover. On rollover the file is rewritten with 0 and today's date before 0 is
	 * returned.
	 */
	private int countUsed(final IndexedLabel counter) throws ErrorChainException {
		if(this.period == null || counter.label == null) {
			return counter.index;
		}
		
		try {
			DateValue savedLocal = this.parseDate(counter.label);
			DateValue nowLocal = DateValue.now();
			boolean shouldPurge = false;
			
			if (savedLocal == null) {
				shouldPurge = true;
			} else {
				switch(this.period) {
					case DAY:
						if (savedLocal.getYear() != nowLocal.getYear() ||
								savedLocal.getMonth() != nowLocal.getMonth() ||
								savedLocal.getDay() != nowLocal.getDay()) {
							shouldPurge = true;
						}
						break;
					// Week periods compare the first day of each week, so two dates in the same
					// week give equal start dates.
					case WEEK_START_SUNDAY:
						savedLocal = startOfWeekSunday(savedLocal);
						nowLocal = startOfWeekSunday(nowLocal);
		
						if (savedLocal.getYear() != nowLocal.getYear() ||
								savedLocal.getMonth() != nowLocal.getMonth() ||
								savedLocal.getDay() != nowLocal.getDay()) {
							shouldPurge = true;
						}
						break;
					case WEEK_START_MONDAY:
						savedLocal = startOfWeekMonday(savedLocal);
						nowLocal = startOfWeekMonday(nowLocal);
		
						if (savedLocal.getYear() != nowLocal.getYear() ||
								savedLocal.getMonth() != nowLocal.getMonth() ||
								savedLocal.getDay() != nowLocal.getDay()) {
							shouldPurge = true;
						}
						break;
					case MONTH:
						if (savedLocal.getYear() != nowLocal.getYear() ||
								savedLocal.getMonth() != nowLocal.getMonth()) {
							shouldPurge = true;
						}
						break;
				}
			}
			if (shouldPurge) {
				this.writeCount(0, this.formatDate(nowLocal));
				return 0;
			}
			return counter.index;
		} catch(ErrorChainException ex) {
			throw ex;
		}
	}
			
	/**
	 * Uses DAY_OF_WEEK values Sunday 1 to Saturday 7: Sunday steps back 6 days, others dow - 2,
	 * e.g. Wednesday (4) steps back 2. Time of day is kept, but callers compare only year, month
	 * and day.
	 */
	private DateValue startOfWeekMonday(final DateValue date) {
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.setTime(date.getDate());
		calendar.setFirstDayOfWeek(java.util.Calendar.MONDAY);
		int dow = calendar.get(java.util.Calendar.DAY_OF_WEEK);
		int delta = dow == java.util.Calendar.SUNDAY ? 6 : dow - java.util.Calendar.MONDAY;
		calendar.add(java.util.Calendar.DAY_OF_MONTH, -delta);
		return DateValue.fromDate(calendar.getTime());
	}
	
	/**
	 * Same scheme with Sunday as the start: Wednesday (4) steps back 3 days and Saturday (7) steps
	 * back 6.
	 */
	public DateValue startOfWeekSunday(final DateValue date) {
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.setTime(date.getDate());
		calendar.setFirstDayOfWeek(java.util.Calendar.SUNDAY);
		
		int dow = calendar.get(java.util.Calendar.DAY_OF_WEEK);
		int delta = dow == java.util.Calendar.SATURDAY ? 6 : dow - java.util.Calendar.SUNDAY;
		calendar.add(java.util.Calendar.DAY_OF_MONTH, -delta);
		
		return DateValue.fromDate(calendar.getTime());
	}
	
	/**
	 * Label on the first line and count on the second, the layout readCount parses; an empty label
	 * becomes today's date, and write failures surface as a core error.
	 */
	private void writeCount(int index, String label) throws ErrorChainException {
		if(StringUtil.isEmpty(label)) label = this.formatDate(DateValue.now());
		String data = label + "\n" + index;
		try {
			StringUtil.writeText(data, this.filePath, false, "UTF-8");
		} catch (CodedException2 e) {
			throw ErrorChainFactory.toSqlException(new ErrorDetails(ErrorCategory.CORE,
					StringUtil.formatWithArg("Writing limit file is failed. Message: {0}", StringUtil.getMessage(e))));
		}
	}

	/**
	 * Uses the same yyyy-MM-dd pattern parseDate expects, so written dates read back.
	 */
	private String formatDate(final DateValue date) {
		return date.format("yyyy" + "-" + "MM" + "-" + "dd");
	}

	/**
	 * Returns null instead of throwing on unparseable text, which countUsed treats as a rollover.
	 */
	public DateValue parseDate(final String s) {
		try {
			return DateValue.parse(s, "yyyy-MM-dd");
		}
		catch (CodedException2 ex) {
			return null;
		}
	}
	
	/**
	 * A missing file gives count 0 with no label, which makes stop write a fresh file. Lines are
	 * trimmed; a blank first line means no label, a missing second line means 0, and a non-numeric
	 * count makes Integer.parseInt throw NumberFormatException.
	 */
	private IndexedLabel readCount() throws ErrorChainException {
		if (!StringUtil.exists(this.filePath)) {
			return new IndexedLabel(0, null);
		} else {
			String dataStr;
			try {
				dataStr = StringUtil.readText(this.filePath, "UTF-8");
			} catch (CodedException2 e) {
				throw ErrorChainFactory.toSqlException(new ErrorDetails(ErrorCategory.CORE,
						StringUtil.formatWithArg("Reading limit file is failed. Message: {0}", StringUtil.getMessage(e))));
			}
			String data[] = dataStr == null ? new String[0] : dataStr.split("\n");
	
			String dateString = null;
			int txtCount = 0;
			if (data != null) {
				if(data.length > 0 && !StringUtil.isEmpty(data[0].trim())) dateString = data[0].trim();
				if(data.length > 1 && !StringUtil.isEmpty(data[1].trim())) txtCount = Integer.parseInt(data[1].trim());
			}
			return new IndexedLabel(txtCount, dateString);
		}
	}
}
