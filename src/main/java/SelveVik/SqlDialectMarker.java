/*
 * Marker interface that adds no members to those inherited from StatementLogger.
 */
package SelveVik;

public interface SqlDialectMarker extends StatementLogger
{
}
