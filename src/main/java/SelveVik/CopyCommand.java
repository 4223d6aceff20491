/*
 * Holds a COPY statement that reads from standard input. The constructor stores the table, column
 * list, source name and options and builds the SQL text once; toString returns that text from then
 * on, so later changes to the column list do not alter it.
 */
package SelveVik;

public class CopyCommand extends ResultNode
{
  private String sourceName;
  private String options;
  private String text;
  private CloneableList<NamedTypeBase> columns;  

  /**
   * Creates a new copy statement.
   */
  public CopyCommand(TableSource table,
                                 CloneableList<NamedTypeBase> columnList,
                                 String from,
                                 String options,
                                 SqlNodeVisitor container) {
    super(container);
    this.root=table;
    this.columns=columnList;
    this.sourceName=from;
    this.options=options;
    
    this.text=buildSql();
  }
  
  @Override
  public void accept(ExpressionVisitor visitor) throws Exception{}
  
  @Override
  public Object clone() {
    // The clone shares the same table, column list and owner objects and rebuilds its text from
    // them.
    return new CopyCommand(this.root, this.columns, this.sourceName, this.options, this.owner);
  }  
  
  private String buildSql() {
    StringBuilder sb=new StringBuilder();
    sb.append("COPY ").append(this.root.toWrappedName('"'));
    
    // Columns are listed only when the list is non-empty and its first entry is not a
    // NotNullCriteria. Example: columns a and b give COPY <table>(a, b) FROM STDIN WITH <options>.
    if(this.columns!=null && this.columns.size()>0 && !(this.columns.get(0) instanceof NotNullCriteria)) {
      sb.append("(");
    
      for(int i=0;i<this.columns.size();i++) {
        sb.append(this.columns.get(i).getLocalName());
        
        if(i!=this.columns.size()-1) {
          sb.append(", ");
        }
      }
      
      sb.append(")");
    }    
    
    
    // The options string is appended as it is; a null value appears as the text null.
    sb.append(" FROM STDIN WITH " + options);
    return sb.toString();
  }
  
  public CloneableList<NamedTypeBase> getColumns() {
    return this.columns;  	  
  }  
  
  @Override
  public String toString() {    
    return this.text;
  } 
}
