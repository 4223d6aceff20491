/*
 * Holds an ordered list of AbstractSessionConfig items under a text label. The addOption and
 * addToggle overloads build StringListConstraint and ToggleItem entries for that list. It also
 * sums the items' sizes and forwards validate calls to each stored ValidationRule listener. reset
 * restores the same starting state the constructor sets up.
 */
package SelveVik;

import java.util.Vector;

public class MenuGroup extends SegmentNode {
  private String text = "";
  private Vector items = new Vector();
  private Vector listeners = new Vector(); 
  public MenuGroup() {
    super.reset(1);
    }

  public void reset() {
    super.reset(1);
    text = "";
    items.clear();
    listeners.clear();
    }

  @Override
  public String getTagName() {
    // Falls back to getName() when text is empty, so a group with no text set reports its node
    // name.
    return text.length() > 0 ? text : getName();
    }

  public void setText(String val) {
    text = val;
    }

  public int getItemCount() {
    return items.size();
    }

  public AbstractSessionConfig getItem(int i) {
    if (i < items.size())
      return ((AbstractSessionConfig) items.get(i));
    // An index at or past the item count yields null instead of an exception.
    return null;
    }

  public ToggleItem getEntry(int i) {
    // The item at i must be a ToggleItem or null, or the cast throws ClassCastException.
    return (ToggleItem) getItem(i);
    }

  public void addItem(AbstractSessionConfig node) {
    items.add(node);
    }

  public void addOption(String name, int size, int depth, int count) {
    // The shorter overloads default to unlocked and an empty command label.
    addOption(name, size, depth, count, false);
    }

  public void addOption(String name, int size, int depth, int count, boolean locked) {
    addOption(name, size, depth, count, locked, "");
    }

  public void addOption(String name, int size, int depth, int count, boolean locked, String command) {
    StringListConstraint item = new StringListConstraint();
    item.setName(name);
    item.setWidth(size);
    item.setHeight(depth);
    item.setIndex(count);
    item.setLabel(command);
    // Only a locked option gets setState(0); an unlocked one keeps whatever state a new
    // StringListConstraint starts with.
    if (locked)
      item.setState(0);
    addItem(item);
    }

  public void addToggle(String name, boolean active) {
    addToggle(name, active, "");
    }

  public void addToggle(String name, boolean active, String command) {
    ToggleItem item = new ToggleItem();
    item.setName(name);
    item.setLabel(command);
    if (active)
      item.setState(0);
    addItem(item);
    }

  public int totalSize() {
    int size = 0;
    for (int i = 0; i < items.size(); i++)
      size += ((AbstractSessionConfig) items.get(i)).getSize();
    return size;
    }

  public void dispatchEvent(DisabledCheck event, int eventType, String key, int minValue, int maxValue, int currentValue, EdiValidationListener group) {
    // Listeners run in insertion order, each receiving identical arguments.
    for (int i = 0; i < listeners.size(); i++) {
      (((ValidationRule) listeners.get(i))).validate(event, eventType, key, minValue, maxValue, currentValue, group);
      }
    }

  }
