/*
 * Parses a target name token and an optional LIMIT clause into schema, name, offset and count.
 * clone copies all four through copyFrom.
 */
package SelveVik;

final class LimitClause extends ResultNode {
  private String schema;
  private String name;
  
  /**
   * Skipped count.
   */
  private int offset = 0;
  
  /**
   * Limited count.
   */
  private int count = 0;

  public LimitClause( SqlTokenReader tokenizer, SqlNodeVisitor connProps ) throws Exception {
    super( connProps );
    
    // Accepts @@schema.name or @schema.name, where the schema is optional and uppercased. A token
    // without @ leaves name null, which fails below as a syntax error.
    String part = tokenizer.nextToken().text;
    if( part.startsWith( "@@" ) && part.length() > 2 ) {
      String[] tmps = StringUtil.split( part.substring( 2 ), "." );
      if( tmps.length == 2 ) {
        schema = tmps[0].toUpperCase();
        name = tmps[1];
      } else {
        name = tmps[0];
      }
    }
    else if( part.startsWith( "@" ) && part.length() > 1 ) {
      String tmp = part.substring( 1 );
      String[] tmps = StringUtil.split( tmp, "." );
      if( tmps.length == 2 ) {
        schema = tmps[0].toUpperCase();
        name = tmps[1];
      } else if( tmps.length > 0 ) {
        name = tmps[0];
      } else {
        name = tmp;
      }
    }
    
    // Any parse failure, such as a non-numeric count, is rethrown as a Syntax error with the same
    // code as the missing-name case.
    try {
      parseLimit( tokenizer );
    } catch( Exception ex ) {
      throw SqlExceptions.wrap( ex, RemotingMessages.builder( "Syntax error." )
              .setCode( 393217 )
              .build() );
    }
    
    if( name == null ) {
      throw SqlExceptions.create( RemotingMessages.builder( "Syntax error." )
            .setCode( 393217 )
            .build() );
    }
  }

  /**
   * Called only by clone, which fills the fields through copyFrom.
   */
  private LimitClause() {
    super( null );
  }

  public String getSchema(){
    return schema;
  }
  
  public String getName(){
    return name;
  }
  
  @Override
  public Object clone() {
    LimitClause obj = new LimitClause();
    obj.copyFrom( this );
    
    return obj;
  }

  @Override
  protected void copyFrom( ResultNode obj ) {
    super.copyFrom( obj );
    
    LimitClause c = (LimitClause)obj;
    schema = c.schema;
    name = c.name;
    offset = c.offset;
    count = c.count;
  }
  
  
  private void parseLimit( SqlTokenReader tokenizer ) throws Exception {
    // Runs only when the last token read was LIMIT. LIMIT 10 gives offset 0, count 10. LIMIT 5, 10
    // gives offset 5, count 10. LIMIT 10 OFFSET 5 gives offset 5, count 10. The token after the
    // first number is consumed in every case.
    if( tokenizer.getLastToken().matchesText( "LIMIT" ) ) {
      int first = Integer.parseInt( tokenizer.nextToken().text );
      Token t = tokenizer.nextToken();
      if( t.matchesText( "," ) ){
        Token t1 = tokenizer.nextToken();
        offset = first;
        count = Integer.parseInt( t1.text );
      } else if( t.matchesText( "OFFSET" ) ){
        offset = Integer.parseInt( tokenizer.nextToken().text );
        count = first;
      } else {
        offset = 0;
        count = first;
      }
    }
  }
  
  @Override
  public void accept( ExpressionVisitor visitor )  throws Exception 
  {
    // no impl.
  }
}
