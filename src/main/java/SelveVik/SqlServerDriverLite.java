/*
 * Subclasses LastModifiedFunction without adding or overriding any members.
 */
package SelveVik;

public class SqlServerDriverLite extends LastModifiedFunction {
}
