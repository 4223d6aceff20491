/*
 * Three fill levels, declared in order: Empty, Partial and Full.
 */
package SelveVik;

enum FillState {
  Empty, Partial, Full
}
