/*
 * Empty marker interface; it declares no methods.
 */
package SelveVik;

interface ConfigMarker {
}
