/*
 * Builds a binary trie from a fixed table of bit codes, each paired with a printable character,
 * and decodes a given bit sequence back into its character. The static initTables fills two
 * parallel vectors, codes and symbols. Every CodeTrie instance reads those vectors when it is
 * constructed, so initTables must run before the first constructor call. The constructor walks the
 * table in index order and inserts each code: a bit of 1 steps to the right child and any other
 * value steps to the left. decode repeats the same walk and reports a match only when it stops on
 * a leaf.
 */
package SelveVik;

import java.util.Vector;

class CodeTrie
{
    /**
     * Shared start of every insert and decode walk. An empty code ends here, and once any code has
     * been inserted the root has a child, so decoding an empty array returns false.
     */
    private TernaryTreeNode root = new TernaryTreeNode(null, null, null);
    /**
     * Static and public, so one table is shared by all tries. A trie built earlier stores its own
     * nodes and characters, so replacing the vector later does not change it.
     */
    public static Vector codes;
    /**
     * Holds Character objects at the same indices as codes: entry i here is the symbol reached by
     * entry i of codes. The two vectors must therefore keep the same order, and symbols must be at
     * least as long as codes.
     */
    public static Vector symbols;

    /**
     * Assigns fresh vectors on each call, so calling it again does not duplicate entries; it
     * returns true in every case.
     */
    static boolean initTables()
    {
        codes = new Vector();

    // Each row is one code given as an array of 0 and 1 values. Its position in this list, not its
    // trailing comment, decides which entry of symbols it is paired with.
    codes.add(new byte [] {0,1,0,1,0,0}); // " "
    codes.add(new byte [] {1,1,1,1,1,1,1,0,0,0}); // "!"
    codes.add(new byte [] {1,1,1,1,1,1,1,0,0,1}); // """
    codes.add(new byte [] {1,1,1,1,1,1,1,1,1,0,1,0}); // "#"
    codes.add(new byte [] {1,1,1,1,1,1,1,1,1,1,0,0,1}); // "$"
    codes.add(new byte [] {0,1,0,1,0,1}); // "%"
    codes.add(new byte [] {1,1,1,1,1,0,0,0}); // "&"
    codes.add(new byte [] {1,1,1,1,1,1,1,1,0,1,0}); // "'"
    codes.add(new byte [] {1,1,1,1,1,1,1,0,1,0}); // "("
    codes.add(new byte [] {1,1,1,1,1,1,1,0,1,1}); // ")"
    codes.add(new byte [] {1,1,1,1,1,0,0,1}); // "*"
    codes.add(new byte [] {1,1,1,1,1,1,1,1,0,1,1}); // "+"
    codes.add(new byte [] {1,1,1,1,1,0,1,0}); // ","
    codes.add(new byte [] {0,1,0,1,1,0}); // "-"
    codes.add(new byte [] {0,1,0,1,1,1}); // "."
    codes.add(new byte [] {0,1,1,0,0,0}); // "/"
    codes.add(new byte [] {0,0,0,0,0}); // "0"
    codes.add(new byte [] {0,0,0,0,1}); // "1"
    codes.add(new byte [] {0,0,0,1,0}); // "2"
    codes.add(new byte [] {0,1,1,0,0,1}); // "3"
    codes.add(new byte [] {0,1,1,0,1,0}); // "4"
    codes.add(new byte [] {0,1,1,0,1,1}); // "5"
    codes.add(new byte [] {0,1,1,1,0,0}); // "6"
    codes.add(new byte [] {0,1,1,1,0,1}); // "7"
    codes.add(new byte [] {0,1,1,1,1,0}); // "8"
    codes.add(new byte [] {0,1,1,1,1,1}); // "9"
    codes.add(new byte [] {1,0,1,1,1,0,0}); // ":"
    codes.add(new byte [] {1,1,1,1,1,0,1,1}); // ";"
    codes.add(new byte [] {1,1,1,1,1,1,1,1,1,1,1,1,1,0,0}); // "<"
    codes.add(new byte [] {1,0,0,0,0,0}); // "="
    codes.add(new byte [] {1,1,1,1,1,1,1,1,1,0,1,1}); // ">"
    codes.add(new byte [] {1,1,1,1,1,1,1,1,0,0}); // "?"
    codes.add(new byte [] {1,1,1,1,1,1,1,1,1,1,0,1,0}); // "@"
    codes.add(new byte [] {1,0,0,0,0,1}); // "A"
    codes.add(new byte [] {1,0,1,1,1,0,1}); // "B"
    codes.add(new byte [] {1,0,1,1,1,1,0}); // "C"
    codes.add(new byte [] {1,0,1,1,1,1,1}); // "D"
    codes.add(new byte [] {1,1,0,0,0,0,0}); // "E"
    codes.add(new byte [] {1,1,0,0,0,0,1}); // "F"
    codes.add(new byte [] {1,1,0,0,0,1,0}); // "G"
    codes.add(new byte [] {1,1,0,0,0,1,1}); // "H"
    codes.add(new byte [] {1,1,0,0,1,0,0}); // "I"
    codes.add(new byte [] {1,1,0,0,1,0,1}); // "J"
    codes.add(new byte [] {1,1,0,0,1,1,0}); // "K"
    codes.add(new byte [] {1,1,0,0,1,1,1}); // "L"
    codes.add(new byte [] {1,1,0,1,0,0,0}); // "M"
    codes.add(new byte [] {1,1,0,1,0,0,1}); // "N"
    codes.add(new byte [] {1,1,0,1,0,1,0}); // "O"
    codes.add(new byte [] {1,1,0,1,0,1,1}); // "P"
    codes.add(new byte [] {1,1,0,1,1,0,0}); // "Q"
    codes.add(new byte [] {1,1,0,1,1,0,1}); // "R"
    codes.add(new byte [] {1,1,0,1,1,1,0}); // "S"
    codes.add(new byte [] {1,1,0,1,1,1,1}); // "T"
    codes.add(new byte [] {1,1,1,0,0,0,0}); // "U"
    codes.add(new byte [] {1,1,1,0,0,0,1}); // "V"
    codes.add(new byte [] {1,1,1,0,0,1,0}); // "W"
    codes.add(new byte [] {1,1,1,1,1,1,0,0}); // "X"
    codes.add(new byte [] {1,1,1,0,0,1,1}); // "Y"
    codes.add(new byte [] {1,1,1,1,1,1,0,1}); // "Z"
    codes.add(new byte [] {1,1,1,1,1,1,1,1,1,1,0,1,1}); // "["
    codes.add(new byte [] {1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,0,0,0,0}); // "\"
    codes.add(new byte [] {1,1,1,1,1,1,1,1,1,1,1,0,0}); // "]"
    codes.add(new byte [] {1,1,1,1,1,1,1,1,1,1,1,1,0,0}); // "^"
    codes.add(new byte [] {1,0,0,0,1,0}); // "_"
    codes.add(new byte [] {1,1,1,1,1,1,1,1,1,1,1,1,1,0,1}); // "`"
    codes.add(new byte [] {0,0,0,1,1}); // "a"
    codes.add(new byte [] {1,0,0,0,1,1}); // "b"
    codes.add(new byte [] {0,0,1,0,0}); // "c"
    codes.add(new byte [] {1,0,0,1,0,0}); // "d"
    codes.add(new byte [] {0,0,1,0,1}); // "e"
    codes.add(new byte [] {1,0,0,1,0,1}); // "f"
    codes.add(new byte [] {1,0,0,1,1,0}); // "g"
    codes.add(new byte [] {1,0,0,1,1,1}); // "h"
    codes.add(new byte [] {0,0,1,1,0}); // "i"
    codes.add(new byte [] {1,1,1,0,1,0,0}); // "j"
    codes.add(new byte [] {1,1,1,0,1,0,1}); // "k"
    codes.add(new byte [] {1,0,1,0,0,0}); // "l"
    codes.add(new byte [] {1,0,1,0,0,1}); // "m"
    codes.add(new byte [] {1,0,1,0,1,0}); // "n"
    codes.add(new byte [] {0,0,1,1,1}); // "o"
    codes.add(new byte [] {1,0,1,0,1,1}); // "p"
    codes.add(new byte [] {1,1,1,0,1,1,0}); // "q"
    codes.add(new byte [] {1,0,1,1,0,0}); // "r"
    codes.add(new byte [] {0,1,0,0,0}); // "s"
    codes.add(new byte [] {0,1,0,0,1}); // "t"
    codes.add(new byte [] {1,0,1,1,0,1}); // "u"
    codes.add(new byte [] {1,1,1,0,1,1,1}); // "v"
    codes.add(new byte [] {1,1,1,1,0,0,0}); // "w"
    codes.add(new byte [] {1,1,1,1,0,0,1}); // "x"
    codes.add(new byte [] {1,1,1,1,0,1,0}); // "y"
    codes.add(new byte [] {1,1,1,1,0,1,1}); // "z"
    codes.add(new byte [] {1,1,1,1,1,1,1,1,1,1,1,1,1,1,0}); // "{"
    codes.add(new byte [] {1,1,1,1,1,1,1,1,1,0,0}); // "|"
    codes.add(new byte [] {1,1,1,1,1,1,1,1,1,1,1,1,0,1}); // "}"
    codes.add(new byte [] {1,1,1,1,1,1,1,1,1,1,1,0,1}); // "~"

        symbols = new Vector();

    // Characters are added in ascending char value, one for each row of codes above. Reordering
    // either list alone would pair codes with the wrong characters.
    symbols.add(new Character((char)32)); // ' '
    symbols.add(new Character((char)33)); // '!'
    symbols.add(new Character((char)34)); // '"'
    symbols.add(new Character((char)35)); // '#'
    symbols.add(new Character((char)36)); // '$'
    symbols.add(new Character((char)37)); // '%'
    symbols.add(new Character((char)38)); // '&'
    symbols.add(new Character((char)39)); // '\''
    symbols.add(new Character((char)40)); // '('
    symbols.add(new Character((char)41)); // ')'
    symbols.add(new Character((char)42)); // '*'
    symbols.add(new Character((char)43)); // '+'
    symbols.add(new Character((char)44)); // ','
    symbols.add(new Character((char)45)); // '-'
    symbols.add(new Character((char)46)); // '.'
    symbols.add(new Character((char)47)); // '/'
    symbols.add(new Character((char)48)); // '0'
    symbols.add(new Character((char)49)); // '1'
    symbols.add(new Character((char)50)); // '2'
    symbols.add(new Character((char)51)); // '3'
    symbols.add(new Character((char)52)); // '4'
    symbols.add(new Character((char)53)); // '5'
    symbols.add(new Character((char)54)); // '6'
    symbols.add(new Character((char)55)); // '7'
    symbols.add(new Character((char)56)); // '8'
    symbols.add(new Character((char)57)); // '9'
    symbols.add(new Character((char)58)); // ':'
    symbols.add(new Character((char)59)); // ';'
    symbols.add(new Character((char)60)); // '<'
    symbols.add(new Character((char)61)); // '='
    symbols.add(new Character((char)62)); // '>'
    symbols.add(new Character((char)63)); // '?'
    symbols.add(new Character((char)64)); // '@'
    symbols.add(new Character((char)65)); // 'A'
    symbols.add(new Character((char)66)); // 'B'
    symbols.add(new Character((char)67)); // 'C'
    symbols.add(new Character((char)68)); // 'D'
    symbols.add(new Character((char)69)); // 'E'
    symbols.add(new Character((char)70)); // 'F'
    symbols.add(new Character((char)71)); // 'G'
    symbols.add(new Character((char)72)); // 'H'
    symbols.add(new Character((char)73)); // 'I'
    symbols.add(new Character((char)74)); // 'J'
    symbols.add(new Character((char)75)); // 'K'
    symbols.add(new Character((char)76)); // 'L'
    symbols.add(new Character((char)77)); // 'M'
    symbols.add(new Character((char)78)); // 'N'
    symbols.add(new Character((char)79)); // 'O'
    symbols.add(new Character((char)80)); // 'P'
    symbols.add(new Character((char)81)); // 'Q'
    symbols.add(new Character((char)82)); // 'R'
    symbols.add(new Character((char)83)); // 'S'
    symbols.add(new Character((char)84)); // 'T'
    symbols.add(new Character((char)85)); // 'U'
    symbols.add(new Character((char)86)); // 'V'
    symbols.add(new Character((char)87)); // 'W'
    symbols.add(new Character((char)88)); // 'X'
    symbols.add(new Character((char)89)); // 'Y'
    symbols.add(new Character((char)90)); // 'Z'
    symbols.add(new Character((char)91)); // '['
    symbols.add(new Character((char)92)); // '\'
    symbols.add(new Character((char)93)); // ']'
    symbols.add(new Character((char)94)); // '^'
    symbols.add(new Character((char)95)); // '_'
    symbols.add(new Character((char)96)); // '`'
    symbols.add(new Character((char)97)); // 'a'
    symbols.add(new Character((char)98)); // 'b'
    symbols.add(new Character((char)99)); // 'c'
    symbols.add(new Character((char)100)); // 'd'
    symbols.add(new Character((char)101)); // 'e'
    symbols.add(new Character((char)102)); // 'f'
    symbols.add(new Character((char)103)); // 'g'
    symbols.add(new Character((char)104)); // 'h'
    symbols.add(new Character((char)105)); // 'i'
    symbols.add(new Character((char)106)); // 'j'
    symbols.add(new Character((char)107)); // 'k'
    symbols.add(new Character((char)108)); // 'l'
    symbols.add(new Character((char)109)); // 'm'
    symbols.add(new Character((char)110)); // 'n'
    symbols.add(new Character((char)111)); // 'o'
    symbols.add(new Character((char)112)); // 'p'
    symbols.add(new Character((char)113)); // 'q'
    symbols.add(new Character((char)114)); // 'r'
    symbols.add(new Character((char)115)); // 's'
    symbols.add(new Character((char)116)); // 't'
    symbols.add(new Character((char)117)); // 'u'
    symbols.add(new Character((char)118)); // 'v'
    symbols.add(new Character((char)119)); // 'w'
    symbols.add(new Character((char)120)); // 'x'
    symbols.add(new Character((char)121)); // 'y'
    symbols.add(new Character((char)122)); // 'z'
    symbols.add(new Character((char)123)); // '{'
    symbols.add(new Character((char)124)); // '|'
    symbols.add(new Character((char)125)); // '}'
    symbols.add(new Character((char)126)); // '~'

        return true;
    }

    /**
     * The tree is built eagerly from the static tables. If initTables has not run yet, codes is
     * null and codeCount throws NullPointerException.
     */
    CodeTrie()
    {
        this.buildTree();
    }

    private void buildTree()
    {
        // Inserts in table order. Because insert overwrites the symbol at the final node, a code
        // listed twice keeps the later symbol.
        for (int i = 0; i < codeCount(); i++)
            this.insert(getCode(i), getSymbol(i));
    }

    /**
     * Size of codes only. buildTree uses it as the bound for both getCode and getSymbol, relying
     * on symbols having at least as many entries.
     */
    public static int codeCount()
    {
        return codes.size();
    }

    /**
     * Hands back the array held in the vector, so changing its bytes changes the table for tries
     * built afterwards.
     */
    public static byte [] getCode(int iSymbol)
    {
        return (byte [] )codes.get(iSymbol);
    }

    /**
     * Unboxes the Character at the given index. An index past the end makes Vector.get throw
     * ArrayIndexOutOfBoundsException.
     */
    public static char getSymbol(int iSymbol)
    {
        return ((Character)symbols.get(iSymbol)).charValue();
    }

    /**
     * Walks from the root one bit at a time and creates any missing child on the way, so codes
     * that share leading bits share nodes. For example, inserting {1,0} and then {1,1} creates one
     * right child of the root and gives that child both a left and a right child.
     */
    private void insert(byte[] code, char symbol)
    {
        TernaryTreeNode node = this.root;

        for (int i=0; i<code.length; i++)
        {
            // Only the exact value 1 selects the right branch; 0 and every other byte value go
            // left, matching the test in decode.
            if (code[i] == 1)
            {
                if (node.right == null) 
                    node.right = new TernaryTreeNode(node, null, null);
                node = node.right;
            }
            else
            {
                if (node.left == null) 
                    node.left = new TernaryTreeNode(node, null, null);
                node = node.left;
            }
        }

        // The symbol is stored where the code ends, whether or not that node has children. If
        // another code extends this one, decode never reports it, because the node is not a leaf.
        node.symbol = symbol;
    }

    /**
     * Follows the bits from the root. When the final node is a leaf, it appends that node's symbol
     * to output and returns true; otherwise output is untouched and false is returned. With {1,0}
     * and {1,1} inserted, decoding {1,0} appends the first symbol and returns true, while decoding
     * {1} stops on an inner node and returns false.
     */
    public boolean decode(byte[] code, StringBuffer output)
    {
        int i = 0;
        TernaryTreeNode node = this.root;  

        // The walk does not stop early; the result depends only on the node reached after the last
        // bit.
        for (i=0; i<code.length; i++) 
            node = (code[i] == 1) ? node.right : node.left;

        // Leaves are created only where an inserted code ends, so a childless node means a
        // complete code. An inner node means the bits are only a prefix of longer codes.
        if ((node.left == null) && (node.right == null))
        {
            output.append(node.symbol);
            return true;
        }
        // False covers the prefix case; a caller can add more bits and call again.
        return false;
    }

}
