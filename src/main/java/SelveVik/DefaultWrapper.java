/*
 * Subclass of AlphaCheckFunction that adds nothing and inherits all its behavior.
 */
package SelveVik;

public class DefaultWrapper extends AlphaCheckFunction {}
