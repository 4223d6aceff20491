package SelveVik;

/**
  Rename table command.
*/
public final class RenameTableCommand extends AbstractQueryBlock {

  private QueryNode2 target;

  public RenameTableCommand(QueryNode2 target) {
    super(CommandType.RENAME_TABLE, new CloneableList<DdlColumnDefinition>(), false, false, false);
    this.target = target;
  }

  public RenameTableCommand(String targetTableName) {
    super(CommandType.RENAME_TABLE, new CloneableList<DdlColumnDefinition>(), false, false, false);
    this.target = QueryNode2.builder(targetTableName).build();
  }

// Accessor/Mutator Methods

  public QueryNode2 getTarget() {
    return target;
  }

  public void setTarget(QueryNode2 target) {
    this.target = target;
  }

}
