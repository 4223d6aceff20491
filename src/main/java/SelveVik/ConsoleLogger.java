package SelveVik;

import java.util.Vector;

class ConsoleLogger extends QueuedLogWriter
{
    public ConsoleLogger(String name, String level, Vector controls) {
        super(name, level, controls);
    }

    @Override
    protected void processItem(int level, String message, boolean test) throws Exception
    {
        // lock comes from QueuedLogWriter, so concurrent messages do not interleave. The level and test
        // flags are ignored.
        synchronized (lock) {
            if ((message != null) &&
                    (System.out != null)) {
                System.out.println(message);
            }
        }
    }

    @Override
    protected void init() throws Exception {
    }

    @Override
    protected void close() throws Exception {
    }
}
