package coldfusion.compiler;

/**
 * Token kinds of the cfml40 parser; CFMLParserBase and the assemblers use the numbers themselves.
 */
public interface cfml40Constants {

    int EOF = 0;
    /** "<" that opens a CFML tag */
    int START_TAG = 1;
    /** "</" that opens a CFML end tag */
    int END_TAG = 2;
    /** ">" that closes a tag */
    int TAG_END = 3;
    /** "/>" that closes an empty tag */
    int TAG_EMPTY_END = 4;
    /** "#" around an expression */
    int HASH = 8;
    int CFSET = 10;
    int CFLOOP = 11;
    int CFTRY = 12;
    int CFSWITCH = 14;
    int CFCASE = 15;
    int CFDEFAULTCASE = 16;
    int CFRETURN = 17;
    int CFBREAK = 18;
    int CFCONTINUE = 19;
    int CFIF = 20;
    int CFELSEIF = 21;
    int CFSCRIPT = 22;
    int CFRETHROW = 23;
    int CFELSE = 24;
    int CFFUNCTION = 25;
    int CFCATCH = 29;
    int CFFINALLY = 30;
    int CFARGUMENT = 33;
    /** the name of any other tag */
    int TAG_NAME = 44;
    /** text written as it stands */
    int PCDATA = 45;
    int LBRACE = 69;
    int NULL = 93;
    int LBRACKET = 123;
    int RBRACKET = 124;
    int COMMA = 125;
    int COLON = 128;
    int ASSIGN = 129;
    int ARROW = 138;
    int FINAL = 139;
    int ABSTRACT = 140;
    int FUNCTION = 145;
    int IDENTIFIER = 148;
    int STRING_START = 150;
    int STRING_TEXT = 151;
    int STRING_END = 152;
    int STRING_UNTERMINATED = 153;
    int NUMBER = 155;
    int LPAREN = 158;
    int RPAREN = 159;
    int DOT = 160;
    int RBRACE = 161;
    int SEMICOLON = 162;
    int HOOK = 163;
    int PLUS = 164;
    int MINUS = 165;
    int STAR = 166;
    int SLASH = 167;
    int BACKSLASH = 168;
    int CARET = 169;
    int AMPERSAND = 170;
    int PERCENT = 171;
    int INCR = 172;
    int DECR = 173;
    int EQ = 174;
    int NEQ = 175;
    int LT = 176;
    int LTE = 177;
    int GT = 178;
    int GTE = 179;
    int SC_AND = 180;
    int SC_OR = 181;
    int BANG = 182;
    int PLUS_ASSIGN = 183;
    int MINUS_ASSIGN = 184;
    int STAR_ASSIGN = 185;
    int SLASH_ASSIGN = 186;
    int AMPERSAND_ASSIGN = 187;
    int STRICT_EQ = 188;
    int STRICT_NEQ = 189;
    /** "?:" */
    int ELVIS = 190;
    /** "?." */
    int SAFE_DOT = 191;
    /** "..." */
    int SPREAD = 192;
    /** a character that begins no token */
    int UNKNOWN = 199;
}
