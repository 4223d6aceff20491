package SelveVik;

/**
 * Common base of the process-wide caches; each subclass keeps its own static store and switch.
 */
abstract class CacheBase {
}
