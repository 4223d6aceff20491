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

    public abstract ClientOutput getClientOutput();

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
    public ClientOutput getOutput() {
        return getClientOutput();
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

    /**
     * The collation index (MySQL character set number) of the results character set, which the
     * column definitions carry; the connection character set stands in when no results set is
     * given, and an unknown name gives the default (utf8) one.
     */
    public int getCharsetIndex() {
        SessionVariables variables = getScope().localStore;
        String name = variables.get(SessionVariables.characterSetResults);
        if (StringUtil.isEmpty(name))
            name = variables.get(SessionVariables.characterSetConnection);
        CharsetInfo info = CharsetInfo.forName(name);
        if (info == null)
            info = CharsetInfo.forName(CharsetInfo.DEFAULT_NAME);
        return info.getId();
    }
}
