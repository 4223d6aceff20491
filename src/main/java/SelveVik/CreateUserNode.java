/*
 * Parses the tail of a CREATE USER statement into a node. It reads the USER keyword, an optional
 * IF NOT EXISTS, a user name and host read through LikeEscapeParser, then IDENTIFIED BY and a
 * password token, consuming them from the shared reader in that order. clone builds its copy with
 * the no-argument constructor and copies all four fields. accept does nothing, so a visitor sees
 * none of this node's contents.
 */
package SelveVik;

final class CreateUserNode extends ResultNode {
   private String userName;
   private String password;
   private boolean ifNotExists = false;
   private String host;

   public CreateUserNode(SqlTokenReader reader) throws Exception {
      super((SqlNodeVisitor)null);
      reader.skipToken("USER");
      Token token = reader.peekToken();
      // After IF NOT EXISTS, the token that follows is peeked here, so the empty-token check
      // below looks at the token after EXISTS. Without IF, the peeked token is checked and not
      // consumed.
      if(token.matchesText("IF")) {
         reader.nextToken();
         reader.skipToken("NOT");
         reader.skipToken("EXISTS");
         token = reader.peekToken();
         this.ifNotExists = true;
      }

      if(token.isEmptyToken()) {
         throw reader.syntaxError(ErrorChainFactory.format("Unknown token {0} encountered during parsing at position {1}", token.text, Integer.valueOf(reader.getPosition())));
      } else {
         // One parse yields both parts: the parser's pattern becomes the user name and its
         // wildcard becomes the host.
         LikeEscapeParser parser = new LikeEscapeParser(reader);
         parser.parse();
         this.userName = parser.getPattern();
         this.host = parser.getWildcard();
         reader.skipToken("IDENTIFIED");
         reader.skipToken("BY");
         // The password is the raw text of whatever token follows BY; its kind is not checked.
         this.password = reader.nextToken().text;
      }
   }

   public CreateUserNode() {
      super((SqlNodeVisitor)null);
   }

   public String getUserName() {
      return this.userName;
   }

   public boolean getIfNotExists() {
      return this.ifNotExists;
   }

   @Override
   public void accept(ExpressionVisitor visitor) throws Exception {
   }

   @Override
   public Object clone() {
      CreateUserNode copy = new CreateUserNode();
      copy.userName = this.userName;
      copy.password = this.password;
      copy.ifNotExists = this.ifNotExists;
      copy.host = this.host;
      return copy;
   }
}
