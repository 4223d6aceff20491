package SelveVik;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the connection loggers: the level and module filter, and the log line
 * "[component|thread|transaction]\t[category] message" that a subclass writes out.
 */
public abstract class BaseLogger implements ConnectionLogger {
	/** The component id (connection or instance id) put on every line. */
	protected final String name;

	protected int level = 1;

	/** The modules (category names) to log; null or empty logs every module. */
	protected List<String> filters;

	protected BaseLogger(String name) {
		this.name = name;
	}

	@Override
	public int getLevel() {
		return this.level;
	}

	/**
	 * Sets the modules to log, separated by ';' (the LogModules setting).
	 */
	public void setFilter(String filter) {
		this.filters = new ArrayList<String>();
		if (filter != null) {
			for (String module : filter.split(";")) {
				if (module.trim().length() > 0)
					this.filters.add(module.trim());
			}
		}
	}

	public void setLogModules(String modules) {
		setFilter(modules);
	}

	/**
	 * Level -1 always passes the level test.
	 */
	@Override
	public boolean isLoggable(int messageLevel, TextAppender category) {
		if (messageLevel != -1 && messageLevel > this.level)
			return false;
		if (this.filters == null || this.filters.isEmpty() || category == null || category.getName() == null)
			return true;
		for (String module : this.filters) {
			if (module.equalsIgnoreCase(category.getName().trim()))
				return true;
		}
		return false;
	}

	@Override
	public void logMessage(int messageLevel, TextAppender category, String format, Object... parameters) {
		if (!isReady() || !isLoggable(messageLevel, category))
			return;
		String message = parameters == null || parameters.length == 0 ? format : StringUtil.formatMessage(format, false, parameters);
		write(messageLevel, line(category, message));
	}

	@Override
	public void logThrowable(int messageLevel, TextAppender category, Throwable t) {
		if (!isReady() || !isLoggable(messageLevel, category))
			return;
		StringWriter trace = new StringWriter();
		t.printStackTrace(new PrintWriter(trace));
		write(messageLevel, line(category, trace.toString()));
	}

	private String line(TextAppender category, String message) {
		StringBuilder out = new StringBuilder();
		appendContext(out);
		if (out.length() > 0)
			out.append(' ');
		if (category != null)
			withComponentId(category).appendTo(out);
		return out.append(message).toString();
	}

	/**
	 * Puts this logger's name in the component column unless the category has one already.
	 */
	protected TextAppender withComponentId(TextAppender appender) {
		if (this.name == null || !StringUtil.isEmpty(appender.getSourceTag()))
			return appender;
		return appender.sourceTag(this.name);
	}

	/** Text that a subclass puts before each line, such as its logger name. */
	protected void appendContext(StringBuilder out) {
	}

	protected abstract void write(int level, String message);

	protected abstract boolean isReady();
}
