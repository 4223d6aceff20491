/*
 * Receives an update made of a long value and an int count.
 */
package SelveVik;

interface Configurable
{
    void update(long value, int count);
}
