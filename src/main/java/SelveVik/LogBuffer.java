package SelveVik;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Collects log lines in a bounded queue that a background writer thread drains.
 */
class LogBuffer
{

    // Constants

    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    /**
     * Beyond this many queued entries new messages are dropped and counted instead.
     */
    private static final int MAX_QUEUE_LENGTH = 25000;
    // Overall logging prefix.
    private String prefix;
    // Path to the log base file name.
    private String path;
    // Logger name.
    private String name;
    // Maximum size of a log file before rolling.
    private long maxSize;
    // Log file rolling level.
    private int level;
    // Mode.
    private int mode;
    // File name pattern passed to the writer.
    private String fileNamePattern;
    // Log Encoding defined.
    private String encoding;
    // Roll policy passed to the writer.
    private LogWriter rollPolicy;
    // Log excludes.
    private String[] excludes;

    // Member variables

    private Vector entries = new Vector();
    private int openCount;
    private QueuedLogWriter writer;
    private Thread writerThread;
    private long droppedCount = 0;
    private LogNotificationListener listener;


    // Constructors

    public LogBuffer(String name, String path, int mode)
    {
        // Initialise member variables.
        this.name = name;
        this.path = path;
        this.excludes = new String[0];
        this.maxSize = 0;
        this.openCount = 0;
        this.writer = null;
        this.writerThread = null;
        this.mode = mode;
    }


    // Methods

    public int incrementOpen()
    {
        openCount++;
        return openCount;
    }

    public int decrementOpen()
    {
        openCount--;
        return openCount;
    }

    public void setMaxSize(long dimension)
    {
        this.maxSize = dimension;
    }

    public void setLevel(int presence)
    {
        this.level = presence;
    }

    public void setFileNamePattern(String pattern)
    {
        this.fileNamePattern = pattern;
    }

    public void setListener(LogNotificationListener notification)
    {
        this.listener = notification;
    }

    public void setRollPolicy(LogWriter basePersist)
    {
        this.rollPolicy = basePersist;
    }

    public String getName()
    {
        return name;
    }

    public void setPrefix(String s)
    {
        // Store the prefix.
        prefix = s;
    }

    public void setExcludes(String s)
    {
        // Do we have an exclude criteria?
        if (!StringUtil.isEmpty(s))
            // Split the criteria.
            excludes = StringUtil.split(s, ';');
        else
            // Update the member variable.
            excludes = new String[0];
    }

    public boolean isEnabled()
    {
        boolean enabled = true;
        if (StringUtil.isEmpty(path))
            enabled = false;
        return enabled;
    }

    /**
     * Busy-waits until the writer thread ends; it returns at once if no thread was ever started.
     */
    public void awaitWriter()
    {
        if (writerThread != null)
            while (writerThread.isAlive())
                { }
    }

    public void log(int level, String message)
    {
        logFormatted(level, message, null, true);
    }

    public void logFormatted(int level, String message, String[] params, boolean prependTimestamp)
    {
        // Did we get a valid message?
        if (message == null)
            return;
        // Do we have to format the message?
        if (params != null && params.length > 0)
            message = StringUtil.formatMessage(message, params);
        StringBuilder builder = new StringBuilder();
        if (!StringUtil.isEmpty(prefix))
            builder.append(prefix);
        // Modes 3 and 4 log the message without the timestamp and level columns.
        if (!prependTimestamp || mode == 3 || mode == 4)
            builder.append(message);
        else
        {
            String timestampStr = TIMESTAMP_FORMAT.format(new Date());
            int pos;
            // Leading CR, LF and tab characters stay in front so the timestamp starts the visible
            // line.
            for (pos = 0; pos < message.length(); pos++)
            {
                char prefixCh = message.charAt(pos);
                if (prefixCh == '\r' || prefixCh == '\n' || prefixCh == '\t')
                    builder.append(prefixCh);
                else
                    break;
            }
            // Add the timestamp after any leading line breaks and tabs.
            builder.append(timestampStr).append("\t").append(level).append("\t").append(message.substring(pos));
        }
        // Do we have a log notification listener?
        if (listener != null)
            // Trigger the notification callback.
            listener.onEvent(builder.toString(), level);
        // Mode 3 only notifies the listener and never queues.
        if (mode != 3)
        {
            // Is the queue limit already reached?
            if (entries.size() >= MAX_QUEUE_LENGTH)
                droppedCount++;
            else
            {
                // Report any dropped entries.
                if (droppedCount > 0)
                {
                    // Format the server message.
                    String logMessage = "Dropped " + droppedCount + " messages due to exceeding the maximum log messages size.";
                    // Reset the drop counter.
                    droppedCount = 0;
                    // Log the dropped entries count.
                    log(level, logMessage);
                }
                // Enqueue the current entry.
                enqueue(level, builder.toString());
            }
        }
    }

    public void flush()
    {
        // Flushes under the queue lock so the writer does not drain entries mid-flush.
        if (writer != null)
            synchronized (entries)
                {
                    // Flush the log.
                    writer.flush();
                }
    }

    private void enqueue(int level, String message)
    {
        // Adding, starting the writer and notifying share one lock so the writer sees the entry
        // once woken.
        synchronized (entries)
                {
                    // Add the entry.
                    entries.add(new CodeMessage(level, message));
                    // Start the writer if it isn't running.
                    startWriter();
                    // Signal the new entry.
                    notifyWaiters(entries);
                }
    }

    private void startWriter()
    {
        if (writer == null)
        {
            // Mode selects the writer; a set encoding picks the rolling appender, otherwise the
            // size-limited rolling writer is used.
            if (mode == 2)
                writer = new ConsoleLogger(fileNamePattern, path, entries);
            else if (mode == 4)
                writer = new JavaLoggerDriver(fileNamePattern, path, entries);
            else if (mode == 5)
                writer = new CustomLogger(fileNamePattern, path, entries, rollPolicy);
            else if (!StringUtil.isEmpty(encoding))
                writer = new RollingFileAppender(fileNamePattern, path, encoding, entries);
            else
                writer = new RollingFileWriter(fileNamePattern, path, maxSize, level, entries);
        }
        // Restarts the thread if it has ended, reusing the same writer object.
        if (writerThread == null || !writerThread.isAlive())
        {
            // Start a new writer thread.
            writerThread = new Thread(writer);
            // Ensure that it is a background thread.
            writerThread.setDaemon(true);
            // Start the writer.
            writerThread.start();
        }
    }

    private static void notifyWaiters(Object obj)
    {
        // Awaken the waiting entry.
        obj.notifyAll();
    }

}
