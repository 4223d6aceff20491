/*
 * Interface adding no members to JsonParseListener.
 */
package SelveVik;

public abstract interface JsonParseHandler extends JsonParseListener
{
}
