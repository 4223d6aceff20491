/*
 * Merge clause for the update action, holding the list of named entries passed at construction.
 */
package SelveVik;

public class MergeUpdateAction extends MergeWhenClause {

  private CloneableList<NamedTypeBase> entries;

  public MergeUpdateAction(CloneableList<NamedTypeBase> entries) {
    super(MergeAction.MERGE_UPDATE);
    this.entries = entries;
  }

  public CloneableList<NamedTypeBase> getEntries() {
    return entries;
  }
}
