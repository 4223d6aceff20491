package SelveVik;

/**
 * The name the feed classes give NameUtil (escaping, query and timestamp helpers).
 */
class FeedUtils extends NameUtil {
}
