/*
 * Parsed form of a NativeExecute statement. The constructor takes the single token after the
 * keyword as the native statement text and rejects anything that follows; visiting does nothing.
 */
package SelveVik;

public class NativeStatement extends ResultNode {
   private String nativeStatement;

   public NativeStatement(SqlNodeVisitor context) {
      super(context);
   }

   public NativeStatement(SqlTokenReader tokenizer, SqlNodeVisitor context) throws Exception {
      super(context);
      tokenizer.expectToken("NativeExecute");
      Token statement;
      // An empty token right after the keyword means the statement ended too early.
      if ((statement = tokenizer.nextToken()).isEmptyToken()) {
         throw ErrorChainFactory.create("Expected a native statement after 'NativeExecute', but statement ended prematurely.");
      } else {
         this.nativeStatement = statement.text;
         Token next = tokenizer.peekToken();
         // Any token after the statement, other than end of input or an empty token, is reported
         // with its text.
         if (!tokenizer.isAtEnd() && !next.equals(Token.EMPTY)) {
            throw ErrorChainFactory.create("Unexpected token encountered: [{0}].", next.text);
         }
      }
   }

   public String getNativeStatement() {
      return this.nativeStatement;
   }

   @Override
   public void accept(ExpressionVisitor visitor) throws Exception {
   }

   @Override
   public Object clone() {
      NativeStatement copy;
      (copy = new NativeStatement(null)).copyFrom(this);
      return copy;
   }

   @Override
   protected void copyFrom(ResultNode other) {
      super.copyFrom(other);
      this.nativeStatement = ((NativeStatement)other).getNativeStatement();
   }
}
