/*
 * A concrete statement that passes its constructor arguments unchanged to AbstractStatement and
 * adds no behavior.
 */
package SelveVik;

public class DefaultStatement extends AbstractStatement {

    public DefaultStatement(AbstractConnection conn, int cursorMode, int type, int concurrency, int holdability)
	    throws java.sql.SQLException {
	super(conn, cursorMode, type, concurrency, holdability);
    }
}
