/*
 * Plain holder of url, user, password and catalog values, with no behavior.
 */
package SelveVik;

class ConnectionInfo
{
	String url;
	String user;
	String password;
	String catalog;
}
