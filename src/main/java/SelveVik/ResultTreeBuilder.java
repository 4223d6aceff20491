/*
 * Builds a list of groups with one open group at a time. startGroup opens an ExpressionBuilder
 * with its first segment, and the add methods pass segments or entries to that open group.
 * endGroup sets the closing segment, stores the group and clears it. Calling any add method or
 * endGroup with no open group throws NullPointerException.
 */
package SelveVik;

import java.util.ArrayList;

/**
 * Collects segments into groups and keeps the finished groups in a list.
 */
class ResultTreeBuilder {
  private ArrayList<ExpressionBuilder> groups = new ArrayList<>();
  private ExpressionBuilder currentGroup;

  /**
   * If a group is already open, it is replaced without being stored.
   */
  public void startGroup(Segment line) {
    currentGroup = new ExpressionBuilder();
    currentGroup.setFirst(line);
  }

  public void endGroup(Segment line) {
    currentGroup.setSecond(line);
    groups.add(currentGroup);
    // Cleared so that later add calls need a new startGroup first.
    currentGroup = null;
  }

  public void addItem(Segment line) {
    currentGroup.startGroup(line);
  }

  public void addValue(Segment line) {
    currentGroup.setGroupEnd(line);
  }

  public void addAttribute(Segment line) {
    currentGroup.startHolder(line);
  }

  public void addText(Segment line) {
    currentGroup.endHolder(line);
  }

  /**
   * Copies the ten arguments into a new SourceItem and appends it to the open group.
   */
  public void addEntry(int elementType, String lexeme, int position, String sourceCode, String diagnostic, String context, String dialect, int charDataType, int characterSet, int priority) {
    SourceItem entry = new SourceItem();
    entry.elementType = elementType;
    entry.lexeme = lexeme;
    entry.position = position;
    entry.sourceCode = sourceCode;
    entry.diagnostic = diagnostic;
    entry.context = context;
    entry.dialect = dialect;
    entry.charDataType = charDataType;
    entry.priority = priority;
    entry.characterSet = characterSet;
    currentGroup.addItem(entry);
  }
}
