package SelveVik;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger that forwards messages to java.util.logging under a name taken from the protocol string.
 */
class JavaLoggerDriver extends QueuedLogWriter
{
    private Logger logger;
    
    public JavaLoggerDriver(String level, String protocol, Vector args)
    {
        super(level, protocol, args);
        String loggerName = protocol.substring("JAVALOG://".length());
        if (loggerName.length() == 0)
        {
            loggerName = "CData";
        }
        logger = Logger.getLogger(loggerName);
    }

    protected void processItem(int sev, String msg, boolean isTrace) throws Exception
    {
        Level lv = toLevel(sev);
        logger.logp(lv, "driver", getLabel(), msg);
    }

    protected void init() throws Exception
    {
    }

    protected void close() throws Exception
    {
    }

    /**
     * Lower numbers map to more severe levels; anything outside 0 to 5 becomes OFF.
     */
    private Level toLevel(int level)
    {
    	switch (level)
    	{
	        case 0:
	        	return Level.WARNING;
	        case 1:
	        	return Level.INFO;
	        case 2:
	        	return Level.CONFIG;
	        case 3:
	        	return Level.FINE;
	        case 4:
	        	return Level.FINER;
	        case 5:
	        	return Level.FINEST;
    		default:
    			return Level.OFF;
    	}
    }
}
