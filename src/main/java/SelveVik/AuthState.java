/*
 * Lists four authentication states, from Idle to Authenticated.
 */
package SelveVik;

enum AuthState 
{
    Idle,
    SentScramble,
    AuthSwitch,
    Authenticated;
}
