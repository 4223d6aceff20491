package SelveVik;

/**
 * Marks a row value whose values a script supplies (ScriptedHandler), as UnflattenedList marks
 * the rows of a DISTINCT set.
 */
interface ScriptCallback extends ElementList {}
