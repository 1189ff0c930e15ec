package coldfusion.compiler;

/**
 * Node ids of the cfml40 parser; CFMLParserBase and the assemblers use the numbers themselves.
 */
public interface cfml40TreeConstants {

    int JJTPCDATA = 0;
    int JJTCFTAG = 1;
    int JJTSTART = 2;
    int JJTCFSCRIPTSTATEMENT = 3;
    /** a block of statements, also a cfscript tag */
    int JJTBLOCK = 4;
    int JJTRETURNSTATEMENT = 5;
    int JJTVARIABLEDEFINITION = 6;
    /** #expr# written to the output */
    int JJTOUTPUT = 8;
    int JJTCFBREAK = 9;
    int JJTCFCONTINUE = 10;
    int JJTCFLOOP = 11;
    int JJTCFTRY = 12;
    int JJTCFCATCH = 13;
    int JJTCFFINALLY = 14;
    int JJTCFRETHROW = 15;
    int JJTNOOP = 16;
    int JJTCFSWITCH = 17;
    int JJTCFFUNCTION = 18;
    int JJTCFCASE = 19;
    int JJTEXPRLIST = 20;
    int JJTTAGATTRIBUTE = 21;
    int JJTPARAMETERDEFINITION = 22;
    int JJTCFARGUMENT = 23;
    int JJTLITERAL = 27;
    int JJTFUNCPARAMS = 28;
    int JJTARRAYREFERENCE = 10000;
    int JJTRUNTIMECALL = 10001;
    int JJTSIMPLEVARIABLEREFERENCE = 10002;
    int JJTSTRUCTUREREFERENCE = 10003;
}
