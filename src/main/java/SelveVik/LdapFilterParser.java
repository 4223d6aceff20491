package SelveVik;

import java.io.ByteArrayOutputStream;

class LdapFilterParser {
  private byte[] input;
  private int position;
  private BerBuffer result = null;

  LdapFilterParser(byte[] input, int position) {
    this.input = input;
    this.position = position;
  }

  private LdapFilterParser nextSubFilter() throws ProtocolException {
    // Skip over any leading chars
    while ((char)input[this.position] == ' ' ||
        (char)input[this.position] >= '\u0009' &&
        (char)input[this.position] <= '\r')
      this.position++;

    // Get the next sub filter
    int subFilterNestLevel = 0;
    int subFilterPosition = this.position;
    if (input[this.position] == '(') {
      while (this.position < input.length) {
        switch (input[this.position++]) {
          case '(':
            subFilterNestLevel++;
            break;
          case ')':
            subFilterNestLevel--;
            break;
          case '\\':
            this.position += 1;
            break;
        }
        if (subFilterNestLevel == 0)
          return new LdapFilterParser(input, subFilterPosition);
      }
      throw new ProtocolException(335, "Error in filter.");
    }

    // No sub filter found
    return null;
  }

  private void addAttributeFilter(BerBuffer result, String attrName, String attrValue) {
    int dnPos = attrName.indexOf(":dn");

    String matchingRule = "";
    boolean useDn = dnPos >= 0;

    String name = "";
    if (useDn) {
      name = attrName.substring(0, dnPos);
      matchingRule = attrName.substring(Math.min(dnPos + 4, attrName.length()));
    } else {
      int pos = attrName.indexOf(":");
      if (pos > -1) {
        name = attrName.substring(0, pos);
        matchingRule = attrName.substring(pos + 1);
      } else
        name = attrName;
    }

    // Tag 1 contains the matching rule
    if (matchingRule.length() > 0)
      result.writeBytesWithTag(StringUtil2.toBytes(matchingRule), 129);

    // Tag 2 contains the type to search for
    if (name.length() > 0)
      result.writeBytesWithTag(StringUtil2.toBytes(name), 130);

    // Tag 3 contains the value to search for
    result.writeBytesWithTag(StringUtil2.toBytes(attrValue), 131);

    // Tag 4 contains the dnAttributes flag
    result.writeTaggedBooleanValue(useDn, 132);

    // Write the entire sequence
    result.setTagNo(169);
  }

  private void skipToEquals() {
    while (input[position] != '=')
      position += 1;
  }

  private BerBuffer parseItem() throws ProtocolException {
    int initialPosition = this.position;
    int operation = 0;

    BerBuffer result = new BerBuffer();
    BerBuffer subFilterSequence = null;

    try {
      // Read forwards until an = symbol (do not take escaped = symbols into account yet)
      skipToEquals();

      // Get the filter operation
      switch (input[position - 1]) {
        case ':':
          // Extended match
          // Format: (attrib:matchingrule:value)
          // or   : (attrib:dn:value)
          int length = position - 1 - initialPosition;
          String attrName = StringUtil2.fromBytes(input, initialPosition, length);
          length = input.length - (position + 1);
          String attrValue = StringUtil2.fromBytes(input, position + 1, length);
          if (attrValue.indexOf(")") > 0)
            attrValue = attrValue.substring(0, attrValue.indexOf(")") );
          addAttributeFilter(result, attrName, attrValue);
          BerBuffer seq = new BerBuffer();
          seq.writeChild(result);
          return seq;
        case '=':
          break;
        case '>':
          operation = 165;
          break;
        case '<':
          operation = 166;
          break;
        case '~':
          operation = 168;
          break;
      }

      // With an operation found, the description ends before the operation char
      int end = operation == 0 ? position : position - 1;

      // Get the description
      byte[] attr = new byte[end - initialPosition];
      System.arraycopy(input, initialPosition, attr, 0, end - initialPosition);
      result.writeOctetString(attr);

      // Skip the = char
      position += 1;

      // Collect the rest of the value
      int lastChar = 0;
      char current;
      byte[] byteArray;

      // Create an intermediate storage array
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();

      while (true) {
        switch (current = (char)(lastChar = input[position++])) {
          case '*':
            // Substring, present, extmatch or equality
            // Persist the previous value
            // Switch operation and get the next value ready
            switch (operation) {
              case 0:
                operation = 135;
                break;
              case 135:
                // Convert from presence op to substring op
                operation = 164;
                break;
              case 164:
                // Substring op
                byteArray = buffer.toByteArray();
                if (byteArray.length > 0)
                  subFilterSequence.writeBytesWithTag(byteArray, 129);
                break;
              case 163:
                // Convert from equality op to substring op
                operation = 164;
                subFilterSequence = new BerBuffer();
                subFilterSequence.writeBytesWithTag(buffer.toByteArray(), 128);
                break;
              default:
                throw new ProtocolException(335, "Error in filter.");
            }
            buffer = new ByteArrayOutputStream();
            break;
          case ')':
            // Check the operation
            switch (operation) {
              case 164:
                // Persist the Substring
                byteArray = buffer.toByteArray();
                if (byteArray.length > 0)
                  subFilterSequence.writeBytesWithTag(byteArray, 130);
                subFilterSequence.useSequenceTag();
                result.writeChild(subFilterSequence);
                break;
              case 135:
                // Present
                BerBuffer returnValue = new BerBuffer();
                returnValue.writeBytesWithTag(attr, operation);
                return returnValue;
              case 163:
              case 165:
              case 166:
              case 168:
                // Equals
                result.writeOctetString(buffer.toByteArray());
                break;
            }

            // Item done. Exit.
            // Set the instruction type
            result.setTagNo(operation);
            return result;
          default:
            // Check what we are collecting for and
            // whether we have found the operator
            switch (operation) {
              case 0:
                // This may be the operation start
                operation = 163;
                break;
              case 135:
                // This is found a substring char
                // Go to the intermediate section
                operation = 164;
                subFilterSequence = new BerBuffer();
                break;
            }

            // Check for an escape sequence
            if (current == '\\') {
              if (input[position] >= '0' && input[position] <= '9' ||
                  input[position] >= 'A' && input[position] <= 'F' ||
                  input[position] >= 'a' && input[position] <= 'f') {
                lastChar = ByteCodec.parseHexByte(input, position);
                position += 2;
              } else
                // Use the next char literally, so skip this one
                lastChar = input[position++];
            }

            // Whatever we are collecting, add the char found
            buffer.write(lastChar);
        }
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      String errorMsg = "Error in filter: " + ProtocolException.describe(e);
      throw new ProtocolException(335, errorMsg);
    }
  }

  private void parseFilter() throws ProtocolException {
    try {
      // Get to the next token (skip the opening parentheses)
      if ((char)input[position++] == '(') {
        int operator;

        // Get the operator
        result = new BerBuffer();
        switch ((char)input[position]) {
          case '&':
            operator = 160;
            break;
          case '|':
            operator = 161;
            break;
          case '!':
            operator = 162;
            break;
          default:
            // This is not a set definition (1 value only)
            // Go straight to the value and identify and process it
            result.writeChild(parseItem());
            return;
        }

        // Get the value
        position++;

        // Extract ALL the sub-filters
        LdapFilterParser subFilter;
        while ((subFilter = nextSubFilter()) != null) {
          result.writeChild(subFilter.getFilter());
        }

        // Set the operator
        result.setTagNo(operator);
        return;
      } else {
        throw new ProtocolException(335, "Error in filter.");
      }

    } catch (ArrayIndexOutOfBoundsException e) {
      String errorMsg = "Error in filter: " + ProtocolException.describe(e);
      throw new ProtocolException(335, errorMsg );
    }
  }

  BerBuffer getFilter() throws ProtocolException {
    if (result == null)
      parseFilter();
    return result;
  }
}
