/*
 * Declares three constants, Complete, None and Partial, with no extra state.
 */
package SelveVik;

public enum CompletionState {
  Complete,

  None, 

  Partial;
}
