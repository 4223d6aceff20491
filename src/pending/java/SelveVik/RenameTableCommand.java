package SelveVik;

/**
  Rename table command.
*/
public final class RenameTableCommand extends BaseCommand2 {

  private DomainName target;

  public RenameTableCommand(DomainName target) {
    super(CommandType.RENAME_TABLE, new ColumnList<ColumnDef>(), false, false, false);
    this.target = target;
  }

  public RenameTableCommand(String targetTableName) {
    super(CommandType.RENAME_TABLE, new ColumnList<ColumnDef>(), false, false, false);
    this.target = DomainName.builder(targetTableName).build();
  }

// Accessor/Mutator Methods

  public DomainName getTarget() {
    return target;
  }

  public void setTarget(DomainName target) {
    this.target = target;
  }

}
