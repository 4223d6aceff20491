/*
 * Subclass of FileDateFunction that adds no members of its own.
 */
package SelveVik;

public class TeradataSupport extends FileDateFunction {}
