package SelveVik;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * Evaluates JSON_EXTRACT by streaming the text through a parser into a JsonNode tree, then walking
 * it with a slash path.
 */
public class JsonPathExtractor extends ArrayJoiner implements
  StringArrayFunction, JsonParseHandler {
  JsonParser parser;
  JsonNode root;
  /**
   * Shared by all instances and keyed by the raw path text; it is filled and never emptied.
   */
  private static Hashtable<String, String> pathCache =
    new Hashtable<String, String>();
  String text = null;
  int valueType = JsonNode.LITERAL;
  JsonNode current = null;

  /**
   * Executes the JSON_EXTRACT Function.
   *
   * @param parameters
   *   Arguments specified for the function.
   *
   * @returns Result of the function.
   *
   * @throws CodedException2
   */
  @Override
  public String invoke(String[] parameters) throws CodedException2 {
    // JSON_Extract(<json data>, <path query>).

    if (parameters.length < 2)
      throw FunctionErrorMessages.newException("JSON_EXTRACT",
        "You must set at least two parameters.", new Object[0]);

    if (parameters[0] == null) {
      return null;
    }

    // Extract the JSON data and path representation.

    String jsonString = parameters[0];
    String path = parameters[1];

    if (jsonString == null)
      return jsonString;

    if (!pathCache.containsKey(path)) {
      // Double-checked insertion; the outer check is unlocked, so two threads may both compute the
      // same entry before one takes the lock.
      synchronized ("") {
        if (!pathCache.containsKey(path)) {
          // No cached path representation for the selector.

          String xpath = path;
          // Leading "$", "x" or "/json" is dropped; for "x." only the "x" goes, leaving ".", which
          // the loop ignores.
          if (xpath.startsWith("$"))
            xpath = path.substring(1);
          else if (xpath.startsWith("x."))
            xpath = path.substring(1);
          else if (xpath.startsWith("/json")) {
            xpath = path.substring(5);
          }
          if (xpath.startsWith("/")) // Remove additional / if any.
            xpath = xpath.substring(1);

          // Converts dotted and bracket form to slash form, e.g. "$.a[0].b" becomes "/a[0]/b" and
          // "$.a['x.y']" becomes "/a/x.y".
          StringBuilder sb = new StringBuilder("/");
          boolean bracketopen = false;
          StringBuilder temp = new StringBuilder();
          char prev = '/';

          for (int i = 0; i < xpath.length(); i++) {
            if (xpath.charAt(i) == '.') {
              // '.' symbol.

              if (!bracketopen) {
                // '.' does not occur within [x.y] then its '.' symbol means go to child.

                if (sb.charAt(sb.length() - 1) != '/') {
                  sb.append("/");
                }
              }
              else {
                // '.' occurs within bracket.
                temp.append(".");
              }
            }
            else {
              if (xpath.charAt(i) == '[') {
                // '[' symbol.

                bracketopen = true;
              }
              else {
                // Quotes inside brackets are skipped but still recorded in prev, so a quoted key
                // is appended without brackets.
                if (bracketopen && xpath.charAt(i) == '\'') {
                  // "'" symbol.
                }
                else {
                  if (xpath.charAt(i) == ']') {
                    // ']' symbol.

                    bracketopen = false;
                    String arrayIndice = temp.toString();

                    if (prev == '\'') {
                      if (sb.charAt(sb.length() - 1) != '/') {
                        sb.append("/");
                      }
                      sb.append(arrayIndice);
                    }
                    else if (StringUtil.isDigits(arrayIndice) ||
                      arrayIndice.startsWith("last()") ||
                      arrayIndice.startsWith("@") ||
                      arrayIndice.equals("*")) {
                      sb.append("[").append(temp).append("]");
                    }
                    else {
                      sb.append(arrayIndice);
                    }
                    temp.setLength(0);
                  }
                  else {
                    if (bracketopen) {
                      temp.append(xpath.charAt(i));
                    }
                    else {
                      sb.append(xpath.charAt(i));
                    }
                  }
                }
              }
            }
            prev = xpath.charAt(i);
          }

          // An empty path selects every child of the root.
          if (sb.toString().equals("/")) {
            sb.setLength(0);
            sb.append("/*");
          }

          // Cache it. Everything that happens below is specific to this call of JSON_EXTRACT
          // and thus cached extractions are not affected.

          pathCache.put(path, sb.toString());
        }
      }
    }

    // Tree state lives on the instance, so one extractor must not run two calls at once.
    root = null;
    current = null;

    // Create a parser specifically for this request.

    parser = new JsonParser(this);
    parser.setValidate(false);
    parser.config("CacheContent=False");
    parser.config("FireEventsOnBrackets=True");

    // Write the JSON for the parser to read.

    parser.writeAndFlush(jsonString);

    // No tree means the input gave no parse events.
    if (root == null)
      return null;

    // Matching is case-insensitive: the path is lowercased here and node names on creation.
    String[] indices = StringUtil.split(pathCache.get(path).toLowerCase(), true,
      "/");

    JsonNode node = null;
    String rset = null;

    try {
      // If found, extract those values in rset.

      rset = collectValues(root, indices, 0);
    }
    catch (CodedException2 ex) {
      // Invalid indexes yield null rather than an error.
      return null;
    }

    // If null, return null.

    if (rset == null) {
      return null;
    }

    return rset;
  }

  private String collectValues(JsonNode node, String[] indices, int currentIndex) throws
    CodedException2 {
    // Passing the last index is not caught here; callers stop at the last segment before
    // recursing.
    if (indices == null || indices.length == 0 || currentIndex > indices.length) {
      // Empty path traversal. Return null string.

      return null;
    }

    String result = null;
    String key = indices[currentIndex];
    String arrayIndex = "";

    if (key.indexOf('[') >= 0) {
      // Contains index of array of nodes.

      try {
        // A missing closing bracket throws inside the try and is reported as an invalid index.
        arrayIndex = key.substring(key.indexOf('[') + 1, key.indexOf(']')).
          toLowerCase().trim();

        if (arrayIndex.startsWith("last()")) {
          arrayIndex = StringUtil.replace(arrayIndex, " ", "");
          if (arrayIndex.length() > 6) {
            // Only "last()" or "last()-n" are accepted, e.g. "last()-1".
            if (arrayIndex.charAt(6) != '-') {
              throw new CodedException2("JSON_EXTRACT",
                "Invalid index value specified.");
            }
          }
        }

        key = key.substring(0, key.indexOf('['));
      }
      catch (Exception ex) {
        throw new CodedException2("JSON_EXTRACT",
          "Invalid index value specified.");
      }
    }

    // A root array with "*", or a segment that is only an index like "[0]", indexes the root
    // itself.
    if (currentIndex == 0 && (key.equals("*") && node.getType() == JsonNode.ARRAY
        || key.length() == 0 && arrayIndex.length() > 0)) // This is the case when using single object selection e.g. [0].
    {
      // At the root node with * on an array or a bare index: select from the root itself.

      node = selectIndex(node, arrayIndex);

      if (indices.length == 1) {
        // Return if there are no nesting selector e.g. x.a.b.

        return nodeToString(node);
      }

      // Get the result of children below the *.
      // Which tries again to go down the hierarchy.

      String children = collectValues(node, indices, currentIndex + 1);
      if (children != null) {
        // Build the resultset for the * selection.
        // NOTE:If the node is a parent of array of nodes,
        // each children nodes produced by * is traversed.

        if (result != null) {
          result += children;
        }
        else {
          result = children;
        }
      }
    }
    else {
      // There is tag name specified.

      boolean rselected = false;
      // The loop stops at the first named match; arrays of objects are searched element by element
      // with the same segment.
      for (int i = 0; rselected == false && i < node.getChildren().size(); i++) {
        // Check if node is a parent of array of nodes.

        if (node.getType() == JsonNode.ARRAY &&
            ( node.getChildren().get(i)).getType() == JsonNode.OBJECT) {
          //
          // Extract from array of nodes.

          // Multiple arrays of nodes that belongs to parent.

          if (result != null && result.length() > 0) {
            // Matches from separate array elements are joined by commas.
            result += ",";
          }

          // Check within the node selected form array of nodes.

          String children = collectValues( node.getChildren().get(i),
            indices,
            currentIndex);

          if (children != null) {
            if (result != null) {
              result += children;
            }
            else {
              result = children;
            }
          }
        }
        else if (key.equals(( node.getChildren().get(i)).getName()) ||
          key.equals("*")) {
          // rselect found! select the value

          rselected = true;

          node = ( node.getChildren().get(i));

          // Select index

          node = selectIndex(node, arrayIndex);

          if (currentIndex == indices.length - 1) {
            // This is the last tag in the path, get the value.
            // Create result.

            return nodeToString(node);
          }

          // Get the resultset of the children nodes below the current.
          // Which tries again to go down the hierarchy.

          String children = collectValues(node, indices, currentIndex + 1);
          if (children != null) {
            if (result != null) {
              result += children;
            }
            else {
              result = children;
            }
          }
        }
      }
    }

    return result;
  }

  private JsonNode selectIndex(JsonNode node, String arrayIndex)
      throws CodedException2 {
    if (StringUtil.isEmpty(arrayIndex) || arrayIndex.equals("*")) {
      return node;
    }

    int iArrayIndex = -1;
    if (arrayIndex.startsWith("last()")) {
      // Get last value of array.

      iArrayIndex = node.getChildren().size() - 1;
      if (arrayIndex.length() > 6) {
        // Just minus the index.

        try {
          // "last()-2" on 5 children gives index 2; the digits start after the minus at position
          // 7.
          iArrayIndex = iArrayIndex -
            StringUtil.toInt(arrayIndex.substring(7));
        }
        catch (Exception ex) {
          throw new CodedException2("JSON_EXTRACT",
            "Invalid index value specified.");
        }
      }
    }
    else {
      // Try to parse the numeric value.

      try {
        iArrayIndex = StringUtil.toInt(arrayIndex);
      }
      catch (Exception ex) {
        throw new CodedException2("JSON_EXTRACT",
          "Invalid index value specified.");
      }
    }

    // Negative results are not checked here and are left to getChild.
    if (iArrayIndex >= node.getChildren().size()) {
      throw new CodedException2("JSON_EXTRACT",
        "Invalid index value specified.");
    }

    return node.getChild(iArrayIndex);
  }

  private String nodeToString(JsonNode node) throws CodedException2 {
    // Create result.

    String result = null;

    // Values come back as text; objects and arrays of non-values as compact JSON; arrays of values
    // as a comma list.
    if (node.getType() == JsonNode.VALUE) // Value node.
    {
      // Parse value.

      if (result == null)
        result = "";

      return result + node.getValue();
    }
    else if (node.getType() == JsonNode.OBJECT) // Object node. Has list of children.
    {
      // Create result.

      if (result == null)
        result = "";

      StringBuilder sb = new StringBuilder();
      node.writeJson("", sb, false);
      return result + sb.toString();
    }
    else if (node.getType() == JsonNode.ARRAY) // Array based node.
    {
      // Iterate through each nodes and read node values.

      if (result == null)
        result = "";

      if (node.getChildren().size() > 0) {
        if ( ( node.getChild(0)).getType() == JsonNode.VALUE) {
          // Value nodes. Return children's values as comma separated list.

          for (Iterator it = node.getChildren().iterator(); it.hasNext(); ) {
            JsonNode valueNode = (JsonNode)it.next();

            if (result.length() > 0) {
              result += ",";
            }

            result += valueNode.getValue();
          }
        }
        else {
          // Return as JSON.

          StringBuilder sb = new StringBuilder();
          node.writeJson("", sb, false);

          // Add to result.

          result += sb.toString();
        }
      }
      return result;
    }
    return null;
  }

  @Override
  public void onError(int code, String reason) {
  }

  @Override
  public void onOutput(String output) {
  }

  @Override
  public void onComment(String comment) {
  }

  @Override
  public void onEnd() {
  }

  @Override
  public void onBegin() {
  }

  @Override
  public void onElementText(String token) {
    // Each scalar token arrives here first; quotes mark a string type and are stripped before
    // unescaping.
    if (token.charAt(0) == '\"' &&
         token.charAt(token.length() - 1) == '\"') {
      this.valueType = JsonNode.STRING;
      token = token.substring(1, token.length() - 1);
    }
    else {
      this.valueType = JsonNode.LITERAL;
    }

    this.text = StringUtil.fromJsonString(token);
  }

  /**
   * An empty tag is an array element value; other tags close the current node, assigning the
   * pending text.
   */
  @Override
  public void onElementEnd(String tag) {
    try {
      if (StringUtil.isEmpty(tag)) {
        this.current.addChild(new JsonNode(JsonNode.VALUE, "", this.text,
          this.valueType));
      }
      else {
        if (tag.equals("}")) {
          if (current.getParent() != null &&
              current.getParent().getType() == JsonNode.ARRAY) {
            this.current = this.current.getParent();
          }
        }
        else {
          if (!tag.equals("}") && !tag.equals("]")) {
            this.current.setValueType(this.valueType);
            this.current.setValue(this.text);
            this.current = this.current.getParent();
          }
        }
      }
    }
    catch (CodedException2 ce) {
    }
  }

  @Override
  public void onElementStart(String value) {
    try {
      // The first event creates a root named "json" that later events hang under.
      if (current == null) {
        this.root = new JsonNode(JsonNode.OBJECT, "json", "");
        this.current = this.root;
      }
      else {
        // The node becomes an array only once the bracket is seen, so its type is set after
        // creation.
        if (value.equals("[")) {
          this.current.setType(JsonNode.ARRAY);
        }
        else if (value.equals("{")) {
          if (this.current.getType() == JsonNode.ARRAY) {
            JsonNode n = new JsonNode(JsonNode.OBJECT);
            n.setParent(this.current);
            this.current.addChild(n);
            this.current = n;
          }
          else {
            this.current.setType(JsonNode.OBJECT);
          }
        }
        else {
          JsonNode n = new JsonNode(JsonNode.VALUE, value.toLowerCase());
          n.setParent(this.current);
          this.current.addChild(n);
          this.current = n;
        }
      }
    }
    catch (CodedException2 ce) {
    }
  }

}
