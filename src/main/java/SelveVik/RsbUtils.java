package SelveVik;

/**
 * The name the script files give NameUtil (item names, paths, escaping and parsing helpers).
 */
class RsbUtils extends NameUtil {
}
