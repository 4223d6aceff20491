/*
 * Inherits all behaviour from HalfValueFunction and adds no members.
 */
package SelveVik;

public class MariaDbLegacyAccess extends HalfValueFunction {

}
