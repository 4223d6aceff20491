/*
 * Holds the target table of a rename command, given as a TableSource or built from a bare table
 * name.
 */
package SelveVik;

/**
  Rename table command.
*/
public final class RenameTableCommand extends AbstractQueryBlock {

  private TableSource target;

  public RenameTableCommand(TableSource target) {
    // Both constructors pass an empty column list and three false flags.
    super(CommandType.RENAME_TABLE, new CloneableList<DdlColumnDefinition>(), false, false, false);
    this.target = target;
  }

  public RenameTableCommand(String targetTableName) {
    super(CommandType.RENAME_TABLE, new CloneableList<DdlColumnDefinition>(), false, false, false);
    this.target = TableSource.builder(targetTableName).build();
  }

// Accessor/Mutator Methods

  public TableSource getTarget() {
    return target;
  }

  public void setTarget(TableSource target) {
    this.target = target;
  }

}
