/*
 * Declares no members, so implementing it adds no methods.
 */
package SelveVik;

interface TypeMarker {
  
  }
