/*
 * Declares three access scopes, DATABASE, USER and NONE, as enum constants.
 */
package SelveVik;

enum AccessScope {
        DATABASE,
		USER,
		NONE
	,
}
