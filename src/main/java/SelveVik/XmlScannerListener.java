package SelveVik;

/**
 * Events of the XML scanner (XmlScanner), which reports each part of the document as it reads it.
 */
public interface XmlScannerListener
{
 public void onText(String text);
 public void onComment(String comment);
 public void onEndTag(String prefix, String name, String tagName, boolean mockTag);
 public void onNamespaceEnd(String uri);
 public void logMessage(int code, String message);
 public void onResolveEntity(String entity, String[] expansion);
 public void onIgnorableWhitespace(String text);
 public void onDoctype(String declaration);
 public void onProcessingInstruction(String content);
 public void onCDataSection(String keyword, String content);
 public void onStartTag(String prefix, String name, String tagName, boolean mockTag);
 public void onNamespaceStart(String prefix, String uri);
}
