package SelveVik;

/**
 * The event listener for tracer in agent-side tool.
 * 
 * 
 */
public interface X12InterchangeWrapperListener
{
    /**
     * Record to the trace log.
     * 
     * @param arg1
     * @param arg2
     * @param arg3
     * @param arg4
     * @param arg5
     * @param arg6
     * @param arg7
     * @param arg8
     */
    void onRecord(int arg1, String arg2, int arg3, String arg4, String arg5, String arg6, String arg7, int arg8);

    /**
     * What is happened?
     * 
     * @param arg1
     * @param arg2
     * @param arg3
     */
    void onAlert(String arg1, String arg2, String arg3);

    /**
     * To reports the message of the tracing.
     * 
     * @param arg1
     * @param arg2
     * @param arg3
     * @param arg4
     */
    void onEvent(String arg1, String arg2, int arg3, String arg4);

    /**
     * To reports the debugging message.
     * 
     * @param arg1
     * @param arg2
     * @param arg3
     */
    void onDebug(String arg1, String arg2, String arg3);

    /**
     * The tool should back to start.
     */
    void onStart();

    /**
     * Must send a message.
     * 
     * @param arg1
     */
    void onMessage(String arg1);

    /**
     * The unhandled failure.
     * 
     * @param arg1
     * @param arg2
     * @param arg3
     * @param arg4
     */
    void onDetail(String arg1, String arg2, String arg3, String arg4);

    /**
     * 
     * @param arg1
     * @param arg2
     * @param arg3
     * @param arg4
     */
    void onTrace(String arg1, String arg2, String arg3, String arg4);

    /**
     * 
     * @param arg1
     * @param arg2
     * @param arg3
     */
    void onNotice(String arg1, String arg2, String arg3);

    /**
     * 
     * @param arg1
     * @param arg2
     */
    void onPair(String arg1, String arg2);

    /**
     * To reports the warning of the tracing.
     * 
     * @param arg1
     * @param arg2
     * @param arg3
     * @param arg4
     */
    void onWarning(String arg1, String arg2, int arg3, String arg4);

    /**
     * 
     * @param arg1
     * @param arg2
     */
    void onCode(int arg1, String arg2);
}
