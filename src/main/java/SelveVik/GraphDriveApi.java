/*
 * Declares an interface that adds no members to StatementLogger.
 */
package SelveVik;

public interface GraphDriveApi extends StatementLogger {
}
