package SelveVik;

/**
 * Marker interface for {@link ElementList} types.
 */
interface ExtensionMarker2 extends ElementList {}
