package SelveVik;

import java.nio.charset.Charset;

abstract class SystemVariables extends AbstractHandle {

    private byte counter;

    protected SystemVariables(String id, String testSql, ConnectionManager connectionManager) {
        super(id, testSql, connectionManager);
    }

    public abstract int getFlags();

    public abstract Charset getCharset();

    public abstract int getLimit();

    public abstract ByteSink5 getCipherEngine();

    public abstract ColumnPair getColumnPair();

    public abstract ScopeContext getScope();

    public abstract MetricsSink getDbState();

    /**
     * Wraps from 127 to -128 on overflow, as byte arithmetic does.
     */
    public byte nextCounter() {
        counter++;
        return counter;
    }

    public void setCounter(byte counter) {
        this.counter = counter;
    }

    // The names the response steps use.
    public ByteSink5 getOutput() {
        return getCipherEngine();
    }

    /** The sequence number for the next packet of the current answer. */
    public byte getSequenceId() {
        return nextCounter();
    }

    public String getSessionId() {
        return getId();
    }

    public String getConnectionId() {
        return getId();
    }

    public ScopeContext getQueryState() {
        return getScope();
    }

    public Charset getEncoding() {
        return getCharset();
    }
}
