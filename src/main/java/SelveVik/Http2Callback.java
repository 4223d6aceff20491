/*
 * Declares an empty interface with no methods, so implementing it requires nothing.
 */
package SelveVik;

public interface Http2Callback
{
}
