package SelveVik;

public class ChainedLogger extends BaseLogger {
    protected ScopedLogger delegate;

    /**
     * If a {@link ScopedLogger} is present, it will be used as a delegate
     * for the current logger and its level is adopted.
     *
     * @param delegate  the delegate logger
     * @param name  name of the logger
     */
    public ChainedLogger(ScopedLogger delegate, String name) {
        super(name);
        // With no delegate the logger keeps its default level and every output call is a no-op.
        if (delegate != null) {
            this.delegate = delegate;
            level = delegate.getLevel();
        }
    }

    public void setRollPolicy(LogWriter rollPolicy) {
        if (delegate != null) {
            delegate.setRollPolicy(rollPolicy);
        }
    }

    public void setListener(LogNotificationListener listener) {
        if (delegate != null) {
            delegate.setListener(listener);
        }
    }

    public void setPrefix(String prefix) {
        if (delegate != null) {
            delegate.setPrefix(prefix);
        }
    }

    public void setFileNamePattern(String pattern) {
        if (delegate != null) {
            delegate.setFileNamePattern(pattern);
        }
    }

    @Override
    public void setFilter(String filter) {
        super.setFilter(filter);
        //push change to the logger implementation
        if (delegate != null) {
            // The new filter becomes the delegate's excludes.
            delegate.setExcludes(filter);
        }
    }

    @Override
    protected void write(int i, String s) {
        // Callers must check isReady() first, because this dereferences the delegate without a
        // null check.
        delegate.logAt(i, s);
    }

    @Override
    protected boolean isReady() {
        return (delegate != null);
    }

    @Override
    protected TextAppender withComponentId(TextAppender appender) {
        TextAppender retAppender = super.withComponentId(appender);
        if (StringUtil.isEmpty(retAppender.getThreadId())) {
            //if component id is null, then generate using the writer thread id
            retAppender = retAppender.threadId(String.valueOf(StringUtil.currentThreadId()));
        }
        return retAppender;
    }

    /**
     * Releases the delegate by name once, then clears the filters and sets the level to 0. Calling
     * it again does nothing harmful.
     */
    public void close() {
        if (delegate != null) {
            ScopedLogger.release(delegate.getName());
            delegate = null;
        }
        if (filters != null) {
            filters.clear();
        }
        filters = null;
        level = 0;
    }
}
