package SelveVik;

/**
 * The name the OData writers give NameUtil (XML escaping, emptiness tests, timestamps).
 */
class TextUtils extends NameUtil {
}
