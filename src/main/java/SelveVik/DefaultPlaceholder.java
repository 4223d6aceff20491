/*
 * Declares nothing of its own, so it behaves exactly as IndexOfFunction.
 */
package SelveVik;

public class DefaultPlaceholder extends IndexOfFunction 
{

}
