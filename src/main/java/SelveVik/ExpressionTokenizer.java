/*
 * Splits an expression into tokens, one per nextToken call, with position marking where the next
 * call resumes. After a call, getTokenType gives 1 for an operator, 2 for a number or word and 3
 * for a quoted string. Bit 1 of the flags turns on single and double quotes with backslash
 * escapes. Spaces are skipped, the words true and false in any case come back as "1" and "0", and
 * a number that begins with '.' gets a leading 0.
 */
package SelveVik;

class ExpressionTokenizer {
   private String expression;
   private int position;
   private int tokenType;
   private int flags = 0;
   
   public ExpressionTokenizer(String expr,int f)  {
      expression=StringUtil.trimNullSafe(expr);
      position=0;
      tokenType=-1;
      flags=f;
   }

   public boolean hasMore()  {
      return    !StringUtil.isEmpty(expression)
             && position < expression.length();
   }
   
   public String nextToken()  
         throws EvaluationException
   {
      if (!hasMore())  {
         return null;
      }

      // tokenType is reset on each call and then set by the first character that is not a space,
      // which decides whether the token is an operator or a number or word.
      tokenType=-1;
      StringBuffer buf=new StringBuffer();
      char c;
      // 0: unquoted, 1: single quote, 2: double quote, 3/4: escape inside single/double quote
      int quoted=0;
   
      while (position < expression.length())  {
         c=expression.charAt(position);
         if (   ((flags & 1)!=0)
             && (quoted != 0))
         {
            // A backslash moves to state 3 or 4, so the next character is appended as is, even a
            // quote, and the state then returns to 1 or 2.
            if ((c == '\\') && (quoted!=3) && (quoted!=4))  {
               quoted=(quoted==1)?3:4;
               position++;
               continue;
            }

            if (((quoted == 1) && (c == '\''))
             || ((quoted == 2) && (c == '"')))  {
               position++;
               // Type 3 is given only when nothing came before the quote; text such as ab'c' keeps
               // type 2 and returns abc.
               if (tokenType == -1)  {
                  tokenType=3;
               }
               return buf.toString();
            }

            if (quoted==3) {
               quoted=1;
            }
            if (quoted==4) {
               quoted=2;
            }
           buf.append(c);
           position++;
           continue;
        }
        else if (   ((flags & 1)!=0)
                 && (c == '\''))
        {
           quoted=1;
           position++;
           continue;
        }
        else if (   ((flags & 1)!=0)
                 && (c == '"'))
        {
           quoted=2;
           position++;
           continue;
        }

        if (Character.isSpaceChar(c))  {
          position++;
          continue;
        }

        // For example, .5 becomes 0.5; digits, '.', '@' and letters all extend the same type-2
        // token.
        if (Character.isDigit(c) || c=='.' || c=='@')  {
          if (tokenType == -1) {
             tokenType=2;
          }
          if (tokenType==2)  {
             if (c=='.' && buf.length()==0)  {
                buf.append('0');
             }
             buf.append(c);
          }
          else if (tokenType == 1)  {
              return buf.toString();
          }
          position++;
          continue;
        }

        if (Character.isLetter(c))  {
          if (tokenType == -1) {
             tokenType=2;
          }
          if (buf.length() > 0)  {
             buf.append(c);
             position++;
             continue;
          }

          // Checked only at the start of a word, ignoring case, and the whole keyword is consumed
          // at once.
          if (matchWord("true"))  {
             return "1";
          }
          if (matchWord("false"))  {
             return "0";
          }
          buf.append(c);
          position++;
          continue;
        }

        // Any other character starts an operator; if a number or word is being built, that
        // character ends it without being consumed, so the next call returns it.
        if (tokenType == -1)  {
           tokenType=1;
        }

        if (tokenType == 1)  {
           // Operators
           buf.append(c);
           switch (c)  {
              case '!':  {
                 matchOperator(buf,'=');
                 break;
              }
              case '&':  {
                 matchOperator(buf,'&');
                 break;
              }
              case '*':  {
                 matchOperator(buf,'*');
                 break;
              }
              case '<':  {
                 matchOperator(buf,'=');
                 break;
              }
              case '>':  {
                 matchOperator(buf,'=');
                 break;
              }
              case '|':  {
                 matchOperator(buf,'|');
                 break;
              }
              case '=':
                 // A lone '=' is rejected and only ==, =~ and =# are accepted; the error reports
                 // position+1 as a 1-based column.
                 if (!matchOperator(buf,'=')
                   && !matchOperator(buf,'~')
                   && !matchOperator(buf,'#')) {
                    throw new EvaluationException(position+1,"Unknown operator.");
                 }
                 break;
              }
           position++;
           return buf.toString();
        }
        else if (tokenType == 2)  {
           return buf.toString();
        }
      }
      // Reached at the end of the text, for example after a leading unterminated quote, whose text
      // is returned with tokenType still -1.
      return buf.toString();
   }
   
   public int getPosition()  {
      return position;
   }
   
   public int getTokenType()  {
      return tokenType;
   }
   
   private boolean matchWord(String word)  {
      int n=word.length();
      if (   (expression.length() >= (position+n) )
          && expression.substring(position,position+n)
                       .toLowerCase()
                       .equals(word.toLowerCase()))
      {
         position+=n;
         return true;
      }
      return false;
   }
   
   private boolean matchOperator(StringBuffer sb,char c)  {
      // Looks one character ahead; on a match, position moves onto that second character so that
      // the increment in nextToken steps past both, and <= comes back as one token.
      if (   (position+1 < expression.length() )
          && expression.charAt(position+1) == c)
      {
         sb.append(c);
         position++;
         return true;
      }
      return false;
   }
}
