package SelveVik;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * One MySQL collation: its id (the number sent in handshake and column packets), its name, the
 * character set it belongs to and the Java charset that encodes that character set.
 */
final class CharsetInfo {

    /** Server strings (version, plugin names, error messages) are sent in UTF-8. */
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    public static final Charset defaultCharset = DEFAULT_CHARSET;

    /** The server's default character set (character_set_server and the other charset variables). */
    public static final String DEFAULT_NAME = "utf8";

    // name, description, max bytes per char, Java charset (null: none in the JDK, bytes kept as
    // ISO-8859-1)
    private static final Object[][] CHARSETS = {
        {"big5", "Big5 Traditional Chinese", 2, "Big5"},
        {"dec8", "DEC West European", 1, null},
        {"cp850", "DOS West European", 1, "IBM850"},
        {"hp8", "HP West European", 1, null},
        {"koi8r", "KOI8-R Relcom Russian", 1, "KOI8-R"},
        {"latin1", "cp1252 West European", 1, "windows-1252"},
        {"latin2", "ISO 8859-2 Central European", 1, "ISO-8859-2"},
        {"swe7", "7bit Swedish", 1, null},
        {"ascii", "US ASCII", 1, "US-ASCII"},
        {"ujis", "EUC-JP Japanese", 3, "EUC-JP"},
        {"sjis", "Shift-JIS Japanese", 2, "Shift_JIS"},
        {"hebrew", "ISO 8859-8 Hebrew", 1, "ISO-8859-8"},
        {"tis620", "TIS620 Thai", 1, "TIS-620"},
        {"euckr", "EUC-KR Korean", 2, "EUC-KR"},
        {"koi8u", "KOI8-U Ukrainian", 1, "KOI8-U"},
        {"gb2312", "GB2312 Simplified Chinese", 2, "GB2312"},
        {"greek", "ISO 8859-7 Greek", 1, "ISO-8859-7"},
        {"cp1250", "Windows Central European", 1, "windows-1250"},
        {"gbk", "GBK Simplified Chinese", 2, "GBK"},
        {"latin5", "ISO 8859-9 Turkish", 1, "ISO-8859-9"},
        {"armscii8", "ARMSCII-8 Armenian", 1, null},
        {"utf8", "UTF-8 Unicode", 3, "UTF-8"},
        {"ucs2", "UCS-2 Unicode", 2, "UTF-16BE"},
        {"cp866", "DOS Russian", 1, "IBM866"},
        {"keybcs2", "DOS Kamenicky Czech-Slovak", 1, null},
        {"macce", "Mac Central European", 1, "x-MacCentralEurope"},
        {"macroman", "Mac West European", 1, "x-MacRoman"},
        {"cp852", "DOS Central European", 1, "IBM852"},
        {"latin7", "ISO 8859-13 Baltic", 1, "ISO-8859-13"},
        {"utf8mb4", "UTF-8 Unicode", 4, "UTF-8"},
        {"cp1251", "Windows Cyrillic", 1, "windows-1251"},
        {"utf16", "UTF-16 Unicode", 4, "UTF-16BE"},
        {"utf16le", "UTF-16LE Unicode", 4, "UTF-16LE"},
        {"cp1256", "Windows Arabic", 1, "windows-1256"},
        {"cp1257", "Windows Baltic", 1, "windows-1257"},
        {"utf32", "UTF-32 Unicode", 4, "UTF-32BE"},
        {"binary", "Binary pseudo charset", 1, "ISO-8859-1"},
        {"geostd8", "GEOSTD8 Georgian", 1, null},
        {"cp932", "SJIS for Windows Japanese", 2, "windows-31j"},
        {"eucjpms", "UJIS for Windows Japanese", 3, "x-eucJP-Open"},
        {"gb18030", "China National Standard GB18030", 4, "GB18030"},
    };

    // id, collation, character set, default collation of its set, sort length (as SHOW COLLATION)
    private static final Object[][] COLLATIONS = {
        {1, "big5_chinese_ci", "big5", true, 1},
        {2, "latin2_czech_cs", "latin2", false, 4},
        {3, "dec8_swedish_ci", "dec8", true, 1},
        {4, "cp850_general_ci", "cp850", true, 1},
        {5, "latin1_german1_ci", "latin1", false, 1},
        {6, "hp8_english_ci", "hp8", true, 1},
        {7, "koi8r_general_ci", "koi8r", true, 1},
        {8, "latin1_swedish_ci", "latin1", true, 1},
        {9, "latin2_general_ci", "latin2", true, 1},
        {10, "swe7_swedish_ci", "swe7", true, 1},
        {11, "ascii_general_ci", "ascii", true, 1},
        {12, "ujis_japanese_ci", "ujis", true, 1},
        {13, "sjis_japanese_ci", "sjis", true, 1},
        {14, "cp1251_bulgarian_ci", "cp1251", false, 1},
        {15, "latin1_danish_ci", "latin1", false, 1},
        {16, "hebrew_general_ci", "hebrew", true, 1},
        {18, "tis620_thai_ci", "tis620", true, 4},
        {19, "euckr_korean_ci", "euckr", true, 1},
        {20, "latin7_estonian_cs", "latin7", false, 1},
        {21, "latin2_hungarian_ci", "latin2", false, 1},
        {22, "koi8u_general_ci", "koi8u", true, 1},
        {23, "cp1251_ukrainian_ci", "cp1251", false, 1},
        {24, "gb2312_chinese_ci", "gb2312", true, 1},
        {25, "greek_general_ci", "greek", true, 1},
        {26, "cp1250_general_ci", "cp1250", true, 1},
        {27, "latin2_croatian_ci", "latin2", false, 1},
        {28, "gbk_chinese_ci", "gbk", true, 1},
        {29, "cp1257_lithuanian_ci", "cp1257", false, 1},
        {30, "latin5_turkish_ci", "latin5", true, 1},
        {31, "latin1_german2_ci", "latin1", false, 2},
        {32, "armscii8_general_ci", "armscii8", true, 1},
        {33, "utf8_general_ci", "utf8", true, 1},
        {34, "cp1250_czech_cs", "cp1250", false, 2},
        {35, "ucs2_general_ci", "ucs2", true, 1},
        {36, "cp866_general_ci", "cp866", true, 1},
        {37, "keybcs2_general_ci", "keybcs2", true, 1},
        {38, "macce_general_ci", "macce", true, 1},
        {39, "macroman_general_ci", "macroman", true, 1},
        {40, "cp852_general_ci", "cp852", true, 1},
        {41, "latin7_general_ci", "latin7", true, 1},
        {42, "latin7_general_cs", "latin7", false, 1},
        {43, "macce_bin", "macce", false, 1},
        {44, "cp1250_croatian_ci", "cp1250", false, 1},
        {45, "utf8mb4_general_ci", "utf8mb4", true, 1},
        {46, "utf8mb4_bin", "utf8mb4", false, 1},
        {47, "latin1_bin", "latin1", false, 1},
        {48, "latin1_general_ci", "latin1", false, 1},
        {49, "latin1_general_cs", "latin1", false, 1},
        {50, "cp1251_bin", "cp1251", false, 1},
        {51, "cp1251_general_ci", "cp1251", true, 1},
        {52, "cp1251_general_cs", "cp1251", false, 1},
        {53, "macroman_bin", "macroman", false, 1},
        {54, "utf16_general_ci", "utf16", true, 1},
        {55, "utf16_bin", "utf16", false, 1},
        {56, "utf16le_general_ci", "utf16le", true, 1},
        {57, "cp1256_general_ci", "cp1256", true, 1},
        {58, "cp1257_bin", "cp1257", false, 1},
        {59, "cp1257_general_ci", "cp1257", true, 1},
        {60, "utf32_general_ci", "utf32", true, 1},
        {61, "utf32_bin", "utf32", false, 1},
        {62, "utf16le_bin", "utf16le", false, 1},
        {63, "binary", "binary", true, 1},
        {64, "armscii8_bin", "armscii8", false, 1},
        {65, "ascii_bin", "ascii", false, 1},
        {66, "cp1250_bin", "cp1250", false, 1},
        {67, "cp1256_bin", "cp1256", false, 1},
        {68, "cp866_bin", "cp866", false, 1},
        {69, "dec8_bin", "dec8", false, 1},
        {70, "greek_bin", "greek", false, 1},
        {71, "hebrew_bin", "hebrew", false, 1},
        {72, "hp8_bin", "hp8", false, 1},
        {73, "keybcs2_bin", "keybcs2", false, 1},
        {74, "koi8r_bin", "koi8r", false, 1},
        {75, "koi8u_bin", "koi8u", false, 1},
        {77, "latin2_bin", "latin2", false, 1},
        {78, "latin5_bin", "latin5", false, 1},
        {79, "latin7_bin", "latin7", false, 1},
        {80, "cp850_bin", "cp850", false, 1},
        {81, "cp852_bin", "cp852", false, 1},
        {82, "swe7_bin", "swe7", false, 1},
        {83, "utf8_bin", "utf8", false, 1},
        {84, "big5_bin", "big5", false, 1},
        {85, "euckr_bin", "euckr", false, 1},
        {86, "gb2312_bin", "gb2312", false, 1},
        {87, "gbk_bin", "gbk", false, 1},
        {88, "sjis_bin", "sjis", false, 1},
        {89, "tis620_bin", "tis620", false, 1},
        {90, "ucs2_bin", "ucs2", false, 1},
        {91, "ujis_bin", "ujis", false, 1},
        {92, "geostd8_general_ci", "geostd8", true, 1},
        {93, "geostd8_bin", "geostd8", false, 1},
        {94, "latin1_spanish_ci", "latin1", false, 1},
        {95, "cp932_japanese_ci", "cp932", true, 1},
        {96, "cp932_bin", "cp932", false, 1},
        {97, "eucjpms_japanese_ci", "eucjpms", true, 1},
        {98, "eucjpms_bin", "eucjpms", false, 1},
        {99, "cp1250_polish_ci", "cp1250", false, 1},
        {192, "utf8_unicode_ci", "utf8", false, 8},
        {224, "utf8mb4_unicode_ci", "utf8mb4", false, 8},
        {248, "gb18030_chinese_ci", "gb18030", true, 2},
        {249, "gb18030_bin", "gb18030", false, 1},
        {255, "utf8mb4_0900_ai_ci", "utf8mb4", false, 0},
    };

    public static final CharsetInfo[] all = buildAll();

    public static final CharsetInfo[] ALL = all;

    private final int id;
    private final String collationName;
    private final String charsetName;
    private final String description;
    private final boolean isDefault;
    private final int sortLength;
    private final int maxBytesPerChar;
    private final Charset charset;

    private CharsetInfo(int id, String collationName, String charsetName, String description, boolean isDefault, int sortLength, int maxBytesPerChar, Charset charset) {
        this.id = id;
        this.collationName = collationName;
        this.charsetName = charsetName;
        this.description = description;
        this.isDefault = isDefault;
        this.sortLength = sortLength;
        this.maxBytesPerChar = maxBytesPerChar;
        this.charset = charset;
    }

    private static CharsetInfo[] buildAll() {
        CharsetInfo[] list = new CharsetInfo[COLLATIONS.length];
        for (int i = 0; i < COLLATIONS.length; i++) {
            Object[] c = COLLATIONS[i];
            Object[] set = charsetRow((String) c[2]);
            String javaName = (String) set[3];
            Charset charset = javaName != null && Charset.isSupported(javaName) ? Charset.forName(javaName) : StandardCharsets.ISO_8859_1;
            list[i] = new CharsetInfo((Integer) c[0], (String) c[1], (String) c[2], (String) set[1], (Boolean) c[3], (Integer) c[4], (Integer) set[2], charset);
        }
        return list;
    }

    private static Object[] charsetRow(String name) {
        for (Object[] row : CHARSETS) {
            if (row[0].equals(name)) {
                return row;
            }
        }
        throw new IllegalStateException(name);
    }

    /** The default collation of a character set (as character_set_client names it), or null. */
    public static CharsetInfo forName(String charsetName) {
        if (charsetName == null) {
            return null;
        }
        for (CharsetInfo info : all) {
            if (info.isDefault && info.charsetName.equalsIgnoreCase(charsetName.trim())) {
                return info;
            }
        }
        return null;
    }

    public static CharsetInfo forCharset(String charsetName) {
        return forName(charsetName);
    }

    public static CharsetInfo forCollation(String collationName) {
        if (collationName == null) {
            return null;
        }
        for (CharsetInfo info : all) {
            if (info.collationName.equalsIgnoreCase(collationName.trim())) {
                return info;
            }
        }
        return null;
    }

    /** The collation with the given id, or null when the id is unknown. */
    public static CharsetInfo forNumber(int id) {
        for (CharsetInfo info : all) {
            if (info.id == id) {
                return info;
            }
        }
        return null;
    }

    public static CharsetInfo lookupByIndex(int id) {
        return forNumber(id);
    }

    /** Decodes bytes sent by the client in the charset of the given collation id. */
    public static String decode(byte[] data, int collationId) {
        CharsetInfo info = forNumber(collationId);
        return new String(data, info != null ? info.charset : DEFAULT_CHARSET);
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.charsetName;
    }

    public String getCharsetName() {
        return this.charsetName;
    }

    public String getCharset() {
        return this.charsetName;
    }

    public Charset getJavaCharset() {
        return this.charset;
    }

    public String getCollation() {
        return this.collationName;
    }

    public String getCollationName() {
        return this.collationName;
    }

    public String getDescription() {
        return this.description;
    }

    public boolean isDefault() {
        return this.isDefault;
    }

    /** Every collation in the table is compiled into the server. */
    public boolean isCompiled() {
        return true;
    }

    public int getSortLength() {
        return this.sortLength;
    }

    public int getMaxBytesPerChar() {
        return this.maxBytesPerChar;
    }

    public int getMaxLength() {
        return this.maxBytesPerChar;
    }
}
