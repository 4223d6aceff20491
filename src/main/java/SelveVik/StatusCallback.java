/*
 * Callback that receives a success flag and a data string for each event.
 */
package SelveVik;

interface StatusCallback {
    public void onEvent(boolean ok, String data);
}
