/*
 * Base for fetchers that keep the connection given at construction plus a handler and listener set
 * afterwards; subclasses turn each numbered packet into a row cursor.
 */
package SelveVik;

public abstract class AbstractFetcher {
    protected DatabaseMetaDataImpl connection;
    protected NamedHandle listener;
    protected SqlParameterList handler;

    public AbstractFetcher(DatabaseMetaDataImpl connection) {
        this.connection = connection;
    }

    public void setHandler(SqlParameterList handler) {
        this.handler = handler;
    }

    public void setListener(NamedHandle listener) {
        this.listener = listener;
    }

    public abstract ResultRowCursor nextPacket(int packetNumber) throws Exception;
}
