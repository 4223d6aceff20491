package SelveVik;

/**
 * Marks a row value whose values a script supplies (ScriptedHandler), as ExtensionMarker2 marks
 * the rows of a DISTINCT set.
 */
interface ScriptCallback extends ElementList {}
