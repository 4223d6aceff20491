/*
 * Adds no members to ProtocolSink and gives the same contract a separate type name.
 */
package SelveVik;

public interface PgpKeyView
    extends ProtocolSink
{
}
