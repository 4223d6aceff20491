/*
 * Forwards its context and both flags unchanged to SchemaQualifyingRewriter.
 */
package SelveVik;

class DefaultAttributeSet extends SchemaQualifyingRewriter {
	
	public DefaultAttributeSet(AbstractDbDataAccess context, boolean meta, boolean simple) {
		super(context,meta,simple);
	}
}
