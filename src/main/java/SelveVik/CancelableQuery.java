/*
 * Keeps the statement given to setStatement so that nextId can cancel it. Before any statement is
 * set, nextId does nothing.
 */
package SelveVik;

import java.sql.SQLException;
import java.sql.Statement;

public class CancelableQuery extends QueryStatement {

	private Statement statement;
	
	public CancelableQuery(ConnectionView info, NamedHandle context) {
		super(info, context);
	}
	
	public void setStatement(Statement statement) {
		this.statement = statement;
	}
	
	public void nextId() throws SQLException {
		if (this.statement != null) {
			this.statement.cancel();
		}
	}
}
