package SelveVik;

/**
 * Marker interface for {@link ElementList} types.
 */
interface UnflattenedList extends ElementList {}
