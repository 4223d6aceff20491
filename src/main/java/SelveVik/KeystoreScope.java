/*
 * Lists three keystore scopes: database, user, or none.
 */
package SelveVik;

enum KeystoreScope {
	DATABASE,
	USER,
	NONE
}
