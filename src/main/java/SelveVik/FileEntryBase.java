package SelveVik;

/**
 * Adds nothing to PairedBlock.
 */
class FileEntryBase extends PairedBlock
{ /* no implementation */ }
