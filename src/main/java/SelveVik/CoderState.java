/*
 * Bundles a mutable CodeBlock with a sixteen-entry int array as state.
 */
package SelveVik;

// State
class CoderState {
		public CodeBlock state = new CodeBlock();
		public int[] probs = new int[16];
	}
