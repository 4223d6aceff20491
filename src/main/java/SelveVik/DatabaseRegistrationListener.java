/*
 * Callback notified with a name and the AbstractDatabaseDriver it concerns.
 */
package SelveVik;

interface DatabaseRegistrationListener {
   void onEvent(String name, AbstractDatabaseDriver driver);
}
