package SelveVik;

/**
 * The XML signature and encryption helpers (SecurityUtils) under the name EbmsProcessor calls them
 * by; the static methods are SecurityUtils'.
 */
class XmlSecurity extends SecurityUtils {
}
