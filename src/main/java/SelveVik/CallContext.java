/*
 * Carries the settings of one service call in final fields. The constructor stores each argument
 * as given, including the parameters table, which is kept by reference and not copied. The getters
 * return the stored values. ofOperation builds the common case of an operation call that needs
 * only a payload and parameters.
 */
package SelveVik;

import java.util.Hashtable;

public class CallContext
{
    private final StatementHandle operation;
    private final NamedHandle account;
    private final SqlParameterList options;
    private final int timeout;
    private final Object payload;
    private final int retryCount;
    private final ServiceCallType callType;

    private final Hashtable parameters;

    public CallContext( StatementHandle operation,
                     NamedHandle account,
                     SqlParameterList options,
                     int timeout,
                     Object payload,
                     int retryCount,
                     ServiceCallType callType,
                     Hashtable parameters )
    {
        this.operation = operation;
        this.account = account;
        this.options = options;
        this.timeout = timeout;
        this.payload = payload;
        this.retryCount = retryCount;
        this.callType = callType;
        this.parameters = parameters;
    }

    /**
     * Leaves operation, account and options null, sets timeout to 0 and retryCount to -1, and
     * marks the call type as CALL_OPERATION.
     */
    public static CallContext ofOperation( String payload,
                                        Hashtable parameters )
    {
        return new CallContext(null, null, null, 0, payload,
                               -1, ServiceCallType.CALL_OPERATION, parameters );
    }

    public NamedHandle getOperation()
    {
        return account;
    }

    public StatementHandle getAccount()
    {
        return operation;
    }

    public SqlParameterList getOptions()
    {
        return options;
    }

    public int getTimeout()
    {
        return timeout;
    }

    public Object getPayload()
    {
        return payload;
    }

    public int getRetryCount()
    {
        return retryCount;
    }

    public Hashtable getParameters()
    {
        // Returns the same Hashtable given to the constructor, so entries changed through it are
        // seen by every holder of this context.
        return parameters;
    }
}
