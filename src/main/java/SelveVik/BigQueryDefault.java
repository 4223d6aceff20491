/*
 * Subclasses ParentPathResolver without adding or overriding any member, so it behaves exactly as
 * its parent.
 */
package SelveVik;

public class BigQueryDefault extends ParentPathResolver {
}
