/*
 * Parses the tail of a CREATE DATABASE statement from a token reader into a name, an IF NOT EXISTS
 * flag and a list of options. Options are key = value pairs separated by commas. DRIVER, DBURL and
 * VERSION are matched without regard to case and stored under those upper-case names; other keys
 * are stored as written. The statement visits nothing, and clone gives a copy with the same name
 * and flag and an options list from CloneableList.clone.
 */
package SelveVik;

final class CreateDatabaseStatement extends ResultNode {
   private String databaseName;
   private boolean ifNotExists = false;
   private CloneableList<NameValuePair> options = new CloneableList<>();

   public CreateDatabaseStatement() {
      super((SqlNodeVisitor)null);
   }

   /**
    * The reader must stand just before the DATABASE keyword. Reading ends at the empty token or at
    * the first option not followed by a comma.
    */
   public CreateDatabaseStatement(SqlTokenReader reader) throws Exception {
      super((SqlNodeVisitor)null);
      reader.skipToken("DATABASE");
      Token nameToken;
      if (reader.peekToken().matchesText("IF")) {
         reader.nextToken();
         reader.skipToken("NOT");
         reader.skipToken("EXISTS");
         this.ifNotExists = true;
      }

      nameToken = reader.nextToken();
      if (nameToken.isEmptyToken()) {
         throw reader.syntaxError(ErrorChainFactory.format("Unknown token {0} encountered during parsing at position {1}", nameToken.text, reader.getPosition()));
      } else {
         this.databaseName = nameToken.text;

         Token keyToken;
         while ((keyToken = reader.nextToken()).isEmptyToken() == false) {
            reader.skipToken("=");
            Token valueToken = reader.nextToken();
            NameValuePair option = new NameValuePair();
            // For example "driver = x" is stored as name "DRIVER" and value "x", while "Mode = y"
            // keeps "Mode".
            if (StringUtil.equalsIgnoreCase("DRIVER", keyToken.text)) {
               option.name = "DRIVER";
               option.value = valueToken.text;
            } else if (StringUtil.equalsIgnoreCase("DBURL", keyToken.text)) {
               option.name = "DBURL";
               option.value = valueToken.text;
            } else if (StringUtil.equalsIgnoreCase("VERSION", keyToken.text)) {
               option.name = "VERSION";
               option.value = valueToken.text;
            } else {
               option.name = keyToken.text;
               option.value = valueToken.text;
            }

            this.options.add(option);
            if (!reader.peekToken().matchesText(",")) {
               break;
            }

            // Consumes the comma so the next pass reads a key.
            reader.nextToken();
         }

      }
   }

   public int optionCount() {
      return this.options.size();
   }

   public NameValuePair getOption(int index) {
      return this.options.get(index);
   }

   public String getName() {
      return this.databaseName;
   }

   public boolean isIfNotExists() {
      return this.ifNotExists;
   }

   @Override
   public void accept(ExpressionVisitor serializer) throws Exception {
   }

   @Override
   public Object clone() {
      CreateDatabaseStatement copy = new CreateDatabaseStatement();
      copy.databaseName = this.databaseName;
      copy.ifNotExists = this.ifNotExists;
      copy.options = (CloneableList)this.options.clone();
      return copy;
   }
}
