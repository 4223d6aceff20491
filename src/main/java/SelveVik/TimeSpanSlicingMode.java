/*
 * Describes slicing by time span: it keeps the slice length, the two column names that bound a
 * row's span, the requested range, and the restriction and selected nodes collected while a query
 * is planned. register sorts restriction nodes into start and end lists by column name and
 * cross-links them.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class TimeSpanSlicingMode
  extends SlicingMode
{
  private long seconds;
  private String startKey;
  private String endKey;
  private List<DualChildNode> startRestrictions;
  private List<DualChildNode> endRestrictions;
  private TableSource timeSpan;
  private DateTime startFilter;
  private DateTime endFilter;
  private HashSet<AbstractNode> selectedNodes;

  /**
   * Slices of the given length in seconds; startKey and endKey name the columns that bound a
   * row's time span, startFilter and endFilter the span the query asks for (null when open).
   */
  public TimeSpanSlicingMode(long seconds, String startKey, String endKey, DateTime startFilter, DateTime endFilter)
  {
    super(Restriction.TimeSpan);
    this.seconds = seconds;
    this.startKey = startKey;
    this.endKey = endKey;
    this.startFilter = startFilter;
    this.endFilter = endFilter;
    this.startRestrictions = new ArrayList<DualChildNode>();
    this.endRestrictions = new ArrayList<DualChildNode>();
    this.selectedNodes = new HashSet<AbstractNode>();
  }
  
  @Override
  protected void validateRestriction(Restriction restriction)
  {
    // Only Restriction.TimeSpan is accepted, matching what the constructor passes to the
    // superclass.
    if (restriction != Restriction.TimeSpan) {
      throw new RuntimeException("Slicing type should be Restriction.TimeSpan.");
    }
  }
  
  void register(DualChildNode node, boolean isStart)
  {
    // Names are compared ignoring case; a node matching neither key is not stored, but the linking
    // below still runs.
    if ((isStart) && (StringUtils.equalsIgnoreCase(getStartKey(), node.getColumn().getName()))) {
      this.startRestrictions.add(node);
    }
    if ((!isStart) && (StringUtils.equalsIgnoreCase(getEndKey(), node.getColumn().getName()))) {
      this.endRestrictions.add(node);
    }
    // link every start restriction with every end restriction
    for (DualChildNode startNode : this.startRestrictions) {
      for (DualChildNode endNode : this.endRestrictions)
      {
        // Each pass overwrites earlier links, so every start node ends with the last end node as
        // second and every end node with the last start node as first, e.g. starts S1, S2 and ends
        // E1, E2 leave S1 and S2 pointing to E2, and E1 and E2 pointing to S2.
        startNode.setFirst(startNode);
        startNode.setSecond(endNode);
        
        endNode.setFirst(startNode);
        endNode.setSecond(endNode);
      }
    }
  }
  
  void setTimeSpan(TableSource timeSpan)
  {
    this.timeSpan = timeSpan;
  }
  
  TableSource getTimeSpan()
  {
    return this.timeSpan;
  }
  
  boolean hasStart()
  {
    return !this.startRestrictions.isEmpty();
  }
  
  boolean hasEnd()
  {
    return !this.endRestrictions.isEmpty();
  }
  
  DateTime getStartFilter()
  {
    return this.startFilter;
  }
  
  DateTime getEndFilter()
  {
    return this.endFilter;
  }
  
  void addSelected(AbstractNode node)
  {
    this.selectedNodes.add(node);
  }
  
  boolean isSelected(AbstractNode node)
  {
    // Membership follows AbstractNode's equals and hashCode.
    return this.selectedNodes.contains(node);
  }
  
  public long getSeconds()
  {
    return this.seconds;
  }
  
  public String getStartKey()
  {
    return this.startKey;
  }
  
  public String getEndKey()
  {
    return this.endKey;
  }
  
  @Override
  public String toString()
  {
    return "<SlicingMode:" + Restriction.TimeSpan + "(" + this.seconds + " s, " + this.startKey + "/" + this.endKey + ")>";
  }
}
