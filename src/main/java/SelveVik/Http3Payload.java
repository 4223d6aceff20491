/*
 * Declares a type extending ComponentBaseListener that adds no members.
 */
package SelveVik;

public interface Http3Payload extends ComponentBaseListener
{
   
}
