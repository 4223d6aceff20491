/*
 * Adds nothing of its own, and all behavior comes from IfFunction4.
 */
package SelveVik;

public class SqlSettings extends IfFunction4
{
}
