/*
 * Rewrites column references in a statement to shortened names, and walks nested row sets with the
 * same rules. Each table-and-column pair gets one new name, cached in resolvedNames under a
 * lower-cased "table[column]" key, so repeated references map to the same name. buildColumnName
 * can strip vowels and cut the name to one less than maxLength. When the result clashes with a
 * name already given within the same table, it asks findFreeName for a numbered variant.
 * setMaxLength and setRemoveVowels must be called before rewriting for those settings to take
 * effect.
 */
package SelveVik;

import java.util.Enumeration;
import java.util.Hashtable;

public class ColumnAliasRewriter extends StatementRewriter {

  private boolean removeVowels;
  /**
   * Only -1 skips truncation and the conflict check; the field's default of 0 still enters that
   * block in buildColumnName.
   */
  private int maxLength;
  /**
   * Includes y and Y, so with removeVowels set "Yearly" becomes "rl".
   */
  private static final String[] vowels = { "a", "e", "i", "o", "u", "y", "A", "E", "I", "O", "U", "Y" };
  /**
   * Maps a lower-cased "table[column]" key to the name already assigned to it. It lives as long as
   * this instance and is scanned by isNameConflict.
   */
  private Hashtable<String, String> resolvedNames;

  public ColumnAliasRewriter() throws CodedException2 {
    resolvedNames = new Hashtable();
  }

  public void setMaxLength(int length) {
    maxLength = length;
  }

  public void setRemoveVowels(boolean removeColumnVowels) {
    removeVowels = removeColumnVowels;
  }

  @Override
  protected NamedTypeBase rewriteExpression(NamedTypeBase expression)
            throws Exception {

    if (expression instanceof NamedColumn) {
      TableSource node = expression.getSourceNode();
      TableSource newNode = currentElement.findTable(node == null ? null : node.getName());
      String originalName = expression.getLocalName();
      // Example: table Orders with column CustomerID gives the key "orders[customerid]". newNode
      // is used without a null check, so findTable must find the table.
      String key = StringUtil.toLowerCaseInvariant(newNode.toPlainName() + "[" + originalName + "]");
      String newColumnName;
      // A pair seen before reuses its stored name, so every reference to the same column gets the
      // same alias.
      if (resolvedNames.containsKey(key))
        newColumnName = resolvedNames.get(key);
      else {
        newColumnName = ColumnAliasRewriter.buildColumnName(resolvedNames, newNode, originalName, maxLength, removeVowels);
        resolvedNames.put(key, newColumnName);
      }
      NamedColumn newExpr = null;
      // When the column is listed in currentElement's createEntries, the new column keeps the
      // original namespace; otherwise the constructor without a namespace is used.
      if (currentElement.createEntries().indexOf(expression) > -1)
        newExpr = new NamedColumn(expression.getSourceNode(), newColumnName, expression.getNamespace(), expression.getParentType());
      else
        newExpr = new NamedColumn(expression.getSourceNode(), newColumnName, expression.getParentType());
      return newExpr;
    }

    if ((expression instanceof NullableCondition)) {
      BoundedRowSet request = ((SourceWrapper)expression.getOwnerType()).getSource();
      // The walk runs on a clone, so when walkStatement returns false the original condition and
      // its request are returned as they were.
      BoundedRowSet newRequest = (BoundedRowSet)request.clone();
      if (walkStatement(new SqlStatement(newRequest))) {
        return new NullableCondition(expression.getNamespace(), new SourceWrapper(newRequest));
      }
      return expression;
    }

    return super.rewriteExpression(expression);
  }

  public static String buildColumnName(Hashtable<String, String> resolvedNames, TableSource newNode, String originalName, int maxLength, boolean removeVowels)
  throws Exception
  {
    String newColumnName = originalName;
    if (removeVowels)
    {
      // Each of the twelve strings is removed in turn with a case-sensitive replace.
      String[] removals = vowels; int count = removals.length; for (int index = 0; index < count; index++) { String toRemove = removals[index];
        newColumnName = newColumnName.replace(toRemove, "");
      }
    }
    if (maxLength != -1)
    {
      // Example: maxLength 5 gives a limit of 4, so "Cstmr" becomes "Cstm". A maxLength of 1 gives
      // 0, and then no truncation happens.
      maxLength--;
      if (maxLength > 0)
      {
        if (newColumnName.length() > maxLength) {
          newColumnName = newColumnName.substring(0, maxLength);
        }
      }

      // A clash counts only against names already given to columns of the same table.
      if (isNameConflict(resolvedNames, newNode, newColumnName))
      {
        String newNewColumnName = findFreeName(resolvedNames, newNode, newColumnName, maxLength);
        if (newNewColumnName == null)
          throw ErrorBuilder.create(ErrorCategory.CORE, "Cannot resolve the conflicted column [{0}]", new Object[] { originalName });
        newColumnName = newNewColumnName;
      }
    }
    return newColumnName;
  }

  private static boolean isNameConflict(Hashtable<String, String> resolvedNames, TableSource newNode, String newColumnName)
  {
    if (resolvedNames != null) {
      // The prefix includes "[", so the keys of a table named "ordersx" never match "orders[".
      String tableName = StringUtil.toLowerCaseInvariant(newNode.toPlainName() + "[");
      Enumeration keys = resolvedNames.keys();
      while (keys.hasMoreElements()) {
        String key = (String)keys.nextElement();
        String name = resolvedNames.get(key);
        if ((StringUtil.equalsIgnoreCase(newColumnName, name)) && (key.length() > tableName.length()) && (StringUtil.equalsIgnoreCase(tableName, key.substring(0, tableName.length())))) // check table name, if a name is from different table, it is ok to have the same name
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Drops the last character and tries numeric suffixes that fit in the length limit, shortening further
   * until a free name is found or the name is empty.
   */
  private static String findFreeName(Hashtable<String, String> resolvedNames, TableSource newNode, String newColumnName, int maxLength) throws Exception
  {
    // An empty name ends the recursion with null, and buildColumnName turns that into an error.
    if (StringUtil.isNullOrEmpty(newColumnName)) {
      return null;
    }
    String baseName = newColumnName.substring(0, newColumnName.length() - 1);
    // Example: "Cstm" with a limit of 4 gives base "Cst" and room for 1 digit, so "Cst0" through
    // "Cst9" are tried.
    int len = maxLength - baseName.length();
    for (int i = 0; (i + "").length() <= len; i++) {
      if (!isNameConflict(resolvedNames, newNode, baseName + i)) {
        return baseName + i;
      }
    }
    // Each level drops one more character, which leaves room for one more digit at the next level.
    return findFreeName(resolvedNames, newNode, baseName, maxLength);
  }
}
