/*
 * Writes log messages to a file whose name carries the current date, week or month, and turns
 * exception stack traces into text. The constructor computes the dated name once through
 * buildLogFileName and wraps the logger obtained for it in a NamedRef. The name therefore stays
 * fixed for the life of the instance and does not change when the date does. log forwards only
 * messages at or below the configured level. getStackTraceText walks a throwable and its cause
 * chain, trimming frames each cause shares with its enclosing trace and marking cycles.
 */
package SelveVik;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class DatedFileLogger implements RemotingLogger {
    private static String dailyPattern = "{0}_{1}_{2}_{3}{4}";
    private static String weeklyPattern = "{0}_Week_{1}{2}";
    private static String monthlyPattern = "{0}_{1}{2}";
    private String path;
    private int loggingLevel;
    private int patternType;
    private NamedRef NAMEDREF;

    public DatedFileLogger(String path, int level, int patternType, String name) {
        this.path = path;
        this.loggingLevel = level;
        this.patternType = patternType;
        this.NAMEDREF =
            new NamedRef(ScopedLogger.getLogger(this.buildFileName(), this.loggingLevel, name), "NO_ID");
    }

    @Override
    public void log(int logLevel, String source, String message, Object... args) {
        // Lower numbers pass: with loggingLevel 2, levels 0, 1 and 2 are written and 3 is dropped.
        if (logLevel <= this.loggingLevel) {
            this.NAMEDREF.logMessage(logLevel, LogCategory.DEFAULT, message, args);
        }
    }

    private String buildFileName() {
        return buildLogFileName(this.path, this.patternType);
    }

    /**
     * Returns an empty string when path is empty. Otherwise it joins the absolute parent folder of
     * path, a separator, the base name, date fields and whatever getFileExtension returns. fmt 2
     * gives a week name, 3 a month name, and 1 or any other value a daily name. Example: fmt 3 in
     * month 5 turns "logs/app.log" into the parent folder, a separator, "app_May" and the
     * extension.
     */
    public static String buildLogFileName(String path, int fmt) {
        final String[] months = new String[] { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct",
                                               "Nov", "Dec" };

        String fileName = "";

        if (!StringUtil.isEmpty(path)) {
            DateTime now = DateTime.now();
            int year = now.getYear();
            int month = now.getMonth();
            String monthName = months[month - 1];
            int day = now.getDayOfMonth();
            // The week comes from a separate Calendar in the default locale, so that locale's
            // first-day-of-week rules decide the week boundaries.
            int week = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);

            File file = new File(path);

            String baseName = "";

            // A failure here is ignored, so the name then starts directly after the separator.
            try {
                baseName = StringUtil.getBaseName(path);
            } catch (Exception ex) {
            }

            String parentDir = StringUtil.getParentDirectory(file.getAbsolutePath());
            String base = parentDir + File.separator + baseName;

            String suffix = StringUtil.getFileExtension(path);

            if (fmt == 1) {
                // Month and day are written without zero padding, so month 3 appears as "3".
                fileName =
                    StringUtil.formatMessage(dailyPattern, new String[] { base + "", "" + year, "" + month, "" + day, suffix });
            } else if (fmt == 2) {
                fileName = StringUtil.formatMessage(weeklyPattern, new String[] { base, "" + week, suffix });
            } else if (fmt == 3) {
                fileName = StringUtil.formatMessage(monthlyPattern, new String[] { base, monthName, suffix });
            } else {
                fileName =
                    StringUtil.formatMessage(dailyPattern, new String[] { base + "", "" + year, "" + month, "" + day, suffix });
            }
        }

        return fileName;
    }

    public static String getStackTraceText(Throwable th) {
        StringBuilder sb = new StringBuilder();
        appendStackTrace(sb, th);
        return sb.toString();
    }

    private static void appendStackTrace(StringBuilder sb, Throwable th) {
        // Only the message is written, not the exception class; a null message appends "null".
        sb.append(th.getMessage()).append(StringUtil.lineSeparator);

        // Membership is by identity, so the cause walk stops on a cycle even if a throwable
        // overrides equals.
        Set<Throwable> dejaVu = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        dejaVu.add(th);
        StackTraceElement[] trace = th.getStackTrace() != null ? th.getStackTrace() : new StackTraceElement[0];

        for (StackTraceElement traceElement : trace) {
            sb.append("\tat " + traceElement).append(StringUtil.lineSeparator);
        }

        Throwable ourCause = th.getCause();

        if (ourCause != null) {
            appendCause(sb, ourCause, "Caused by: ", trace, dejaVu);
        }
    }

    /**
     * Each cause is compared with the trace of its direct parent, not the top throwable. A
     * throwable already seen gets a one-line marker and its causes are not followed, which ends
     * the recursion.
     */
    private static void appendCause(StringBuilder sb, Throwable th, String caption,
                                    StackTraceElement[] callerTrace, Set<Throwable> dejaVu) {
        if (dejaVu.contains(th)) {
            sb.append("\t[CIRCULAR REFERENCE:" + th.getMessage() + "]").append(StringUtil.lineSeparator);
        } else {
            dejaVu.add(th);

            StackTraceElement[] trace = th.getStackTrace() != null ? th.getStackTrace() : new StackTraceElement[0];
            int cc = trace.length - 1;
            int cf = callerTrace.length - 1;

            // skip the frames shared with the enclosing trace
            while (cc >= 0 && cf >= 0 && trace[cc].equals(callerTrace[cf])) {
                cc--;
                cf--;
            }

            // Example: a cause with 10 frames whose last 6 equal the caller's ends the loop at cc
            // 3, so frames 0 to 3 are printed, then "... 6 more".
            int extraFramesCount = trace.length - 1 - cc;
            sb.append(caption).append(th.getMessage()).append(StringUtil.lineSeparator);

            for (int i = 0; i <= cc; ++i) {
                sb.append("\tat " + trace[i]).append(StringUtil.lineSeparator);
            }

            if (extraFramesCount != 0) {
                sb.append("\t... " + extraFramesCount + " more").append(StringUtil.lineSeparator);
            }

            Throwable ourCause = th.getCause();

            if (ourCause != null) {
                appendCause(sb, ourCause, "Caused by: ", trace, dejaVu);
            }
        }
    }
}
