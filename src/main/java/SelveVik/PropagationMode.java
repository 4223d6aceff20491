/*
 * Defines three constants, Inactive, ValuePropagation and Optimized, with no fields or methods.
 */
package SelveVik;

enum PropagationMode {
	Inactive,
	ValuePropagation,
	Optimized
}
