package SelveVik;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes log entries to the object an application passed in the CustomizedLog setting: a
 * java.util.logging.Logger, a Writer, an OutputStream or a Consumer of lines.
 */
class LogWriter {

    private final Object target;

    public LogWriter(Object target) {
        this.target = target;
    }

    public Object getTarget() {
        return this.target;
    }

    /**
     * Writes one entry; the level is the driver's verbosity (0 errors, 1 info, higher more
     * detail).
     */
    public synchronized void write(int level, String message) throws Exception {
        if (this.target instanceof Logger) {
            ((Logger) this.target).log(toLevel(level), message);
        } else if (this.target instanceof Writer) {
            Writer writer = (Writer) this.target;
            writer.write(message);
            writer.write(System.lineSeparator());
            writer.flush();
        } else if (this.target instanceof PrintStream) {
            ((PrintStream) this.target).println(message);
        } else if (this.target instanceof OutputStream) {
            OutputStream out = (OutputStream) this.target;
            out.write((message + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
            out.flush();
        } else if (this.target instanceof Consumer) {
            ((Consumer<String>) this.target).accept(message);
        }
    }

    private static Level toLevel(int level) {
        switch (level) {
            case 0:
                return Level.SEVERE;
            case 1:
                return Level.INFO;
            case 2:
                return Level.FINE;
            case 3:
                return Level.FINER;
            default:
                return Level.FINEST;
        }
    }
}
