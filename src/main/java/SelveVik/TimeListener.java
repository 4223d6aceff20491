/*
 * A callback that receives the current time as a long value.
 */
package SelveVik;

interface TimeListener
{
   void onTime( long currentTime );
}
