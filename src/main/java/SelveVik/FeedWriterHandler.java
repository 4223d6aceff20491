/*
 * Callbacks for writing one feed entry. There are separate calls for title, link, author, date,
 * summary, content, id, guid, category, tag and column attributes, plus flush.
 */
package SelveVik;

interface FeedWriterHandler {
   public void writeTitle(Segment seg);
   public void writeLink(Segment seg);
   public void writeAuthor(Segment seg);
   public void writeTag(String name);
   public void writeDate(Segment seg);
   public void writeSummary(Segment seg);
   public void writeContent(Segment seg);
   public void writeId(String id);
   public void writeCategory(Segment seg);
   public void flush();
   public void writeGuid(Segment seg);
   public void writeAttribute(AbstractColumnFormatter item, String name);
}
