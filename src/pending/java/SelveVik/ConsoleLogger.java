package SelveVik;

import java.util.Vector;

class ConsoleLogger extends LoggerBase
{
    public ConsoleLogger(String name, String level, Vector controls) {
        super(name, level, controls);
    }

    @Override
    protected void logMessage(int level, String message, boolean test) throws Exception
    {
        // lock comes from LoggerBase, so concurrent messages do not interleave. The level and test
        // flags are ignored.
        synchronized (lock) {
            if ((message != null) &&
                    (System.out != null)) {
                System.out.println(message);
            }
        }
    }

    @Override
    protected void onStart() throws Exception {
    }

    @Override
    protected void onStop() throws Exception {
    }
}
