/*
 * Holds text constants that are written in the source in a shifted form and turned back into
 * readable form once, during static initialisation, by passing each through shift. Most fields are
 * strings built this way; two strings and two doubles are stored as written, and one field comes
 * from shifting null. Code in the package reads the fields directly, while shift itself is private
 * to this class.
 */
package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.util.ApiMarker;

/**
 * String constants that are stored with their letters and digits moved one place back
 * and restored by {@link #shift(String)}.
 */
@Deprecated
@ApiMarker
final class ShiftedStrings {
    /**
     * The private constructor keeps the class from being instantiated outside itself, since it
     * only holds static constants.
     */
    private ShiftedStrings() { }

    /**
     * Moves each ASCII letter and digit one step forward within its own range, wrapping at the
     * end, and copies every other character unchanged; upper case stays upper and lower case stays
     * lower. A null input gives null.
     */
    private static String shift(final String s) {
        if (s == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            // '9' wraps to '0', and the other digits go up by one, so '3' becomes '4'.
            if (ch == '9') {
                result.append('0');
            } else if (ch >= '0' && ch < '9') {
                result.append((char) (ch + 1));
            } else if (ch == 'Z') {
                // The last letter of each case wraps to the first, 'Z' to 'A' and 'z' to 'a';
                // these checks come before the range checks, whose upper bounds exclude the last
                // letter.
                result.append('A');
            } else if (ch == 'z') {
                result.append('a');
            } else if (ch >= 'A' && ch < 'Z') {
                result.append((char) (ch + 1));
            } else if (ch >= 'a' && ch < 'z') {
                result.append((char) (ch + 1));
            } else {
                // Spaces, punctuation, braces and non-ASCII characters pass through here, and one
                // character is appended per input character, so the result always has the same
                // length as the input.
                result.append(ch);
            }
        }
        return result.toString();
    }

    /**
     * Each constant is computed during static initialisation in declaration order; shift reads no
     * other field, so the order between constants does not matter.
     */
    static final String TEXT_1 = shift("Hmuzkhc khbdmrd udqrhnm.");
    static final String TEXT_2 = shift("Khbdmrd czsz hr hmuzkhc. Hs vzr oqnazakx lnchehdc.");
    static final String TEXT_3 = shift("Z qdftkzq khbdmrd bzmmns ad trdc vhsg zm duzktzshnm khaqzqx.");
    static final String TEXT_4 = shift("Zm duzktzshnm khbdmrd bzmmns ad trdc vhsg z mnm-duzktzshnm khaqzqx.");
    static final String TEXT_5 = shift("tmkhlhsdc");
    static final String TEXT_6 = shift("mn dwohqzshnm czsd");
    static final String TEXT_7 = shift("Sghr khbdmrd hr mns uzkhc enq xEhkdr enq Izuz (Rvhmf)");
    static final String TEXT_8 = shift("Khbdmrd hr uzkhc.");
    static final String TEXT_9 = shift("Hmuzkhc khbdmrd enqlzs.");
    static final String TEXT_10 = shift("Hmuzkhc zrrdlakx rhfmzstqd enq sghr khbdmrd");
    static final String TEXT_11 = shift("Mn khbdmrd czsz entmc!");
    static final String TEXT_12 = shift("Sghr khbdmrd cndr mns zkknv NtsNeAqnvrdq rdrrhnmr.");
    static final String TEXT_13 = shift("Sghr khbdmrd cndr mns zkknv ehkdrxrsdl rdrrhnmr.");
    static final String TEXT_14 = shift("Xntq khbdmrd hr mns uzkhc enq sgd cnlzhm {9}. Zkknvdc cnlzhm(r): {0}.");
    static final String TEXT_15 = shift("Sghr khbdmrd cndr mns zkknv bnmmdbshnmr eqnl knbzkgnrs");
    static final String TEXT_16 = shift("xEhkdr enq Izuz (Rvhmf) {9} Cdudknodq Khbdmrd");
    static final String TEXT_17 = shift("Xntq xEhkdr enq Izuz (Rvhmf) khbdmrd gzr dwohqdc.");
    static final String TEXT_18 = shift("Khbdmrd hr uzkhc. {9} {0} qdlzhmhmf.");
    static final String TEXT_19 = shift("Khbdmrd hr mns uzkhc enq sghr udqrhnm ne xEhkdr enq Izuz (Rvhmf).");
    static final String TEXT_20 = shift("Khbdmrd hr mns uzkhc enq sghr udqrhnm ne xEhkdr enq Izuz (Rvhmf). Rtarbqhoshnm dwohqdc");
    static final String TEXT_21 = shift("nnaZkknvdc");
    static final String TEXT_22 = shift("knbzkgnrs");
    static final String TEXT_23 = shift("ehkdRxrsdlZkknvdc");
    static final String TEXT_24 = shift("xEhkdr enq Izuz (Rvhmf)");
    static final String TEXT_25 = shift("xEhkdr enq Izuz");
    static final String TEXT_26 = shift("cnlzhmr");
    static final String TEXT_27 = shift("cnlzhm");
    static final String TEXT_28 = shift("khbdmrd");
    static final String TEXT_29 = shift("chrsqhatshnm");
    static final String TEXT_30 = shift("jdx");
    static final String TEXT_31 = shift("oqnctbs");
    static final String TEXT_32 = shift("vzsdqlzqj");
    static final String TEXT_33 = shift("dwohqdr");
    static final String TEXT_34 = shift("czxr");
    static final String TEXT_35 = shift("czx");
    static final String TEXT_36 = shift("udqrhnm");
    static final String TEXT_37 = shift("czsd");
    static final String TEXT_38 = shift("rtarbqhoshnm");
    static final String TEXT_39 = shift("sxod");
    static final String TEXT_40 = shift("ozbjzfd");
    static final String TEXT_41 = shift("khbdmrdehkdudqrhnm");
    static final String TEXT_42 = shift("otakhbJdxSnjdm");
    static final String TEXT_43 = shift("rhmfkdcdudknodq");
    static final String TEXT_44 = shift("oqnidbs");
    static final String TEXT_45 = shift("oqnlnshnm");
    static final String TEXT_46 = shift("duzk");
    static final String TEXT_47 = shift("rhsd");
    static final String TEXT_48 = shift("chrsqhatshnm");
    static final String TEXT_49 = shift("khbdmrd-dwohqzshnm-czsd");
    static final String TEXT_50 = shift("khbdmrd-czxr-qdlzhmhmf");
    static final String TEXT_51 = shift("gsso://ja.xvnqjr.bnl/khbdmrdEzhktqd.gslk");
    static final String TEXT_52 = shift("bnl.xvnqjr.xehkdr.izuz.cdudknoldmskhbdmrd.wlk");
    static final String TEXT_53 = shift("bnl.xvnqjr.xehkdr.izuz.khbdmrd.wlk");
    static final String TEXT_54 = shift("sgqnv mdv Dqqnq(\"{9}\");");
    static final String TEXT_55 = shift("xVnqjr_JmnvkdcfdAzrd");
    static final String TEXT_56 = shift("Uhqstzk_Qnns");
    static final String TEXT_57 = shift("KhmjAtssnm");
    static final String TEXT_58 = shift("BzmbdkAtssnm");
    static final String TEXT_59 = shift("Gdzcdq");
    static final String TEXT_60 = shift("Lnqd Hmenqlzshnm...");
    static final String TEXT_61 = shift("Bzmbdk");
    static final String TEXT_62 = shift("Khbdmrd Oqnakdl");
    static final String TEXT_63 = shift("Sgdqd hr z oqnakdl vhsg sgd khbdmrd enq xEhkdr VOE: {9} xEhkdr etmbshnmzkhsx mns zuzhkzakd.");
    static final String TEXT_64 = shift("Sdws0");
    /**
     * Stored as written and not passed through shift.
     */
    static final String ENCODED_1 = "agdjAEIbnnaeabmfaudfm_~+*+~_%57)%4123(30*###";
    /**
     * Also kept unshifted, unlike the TEXT constants.
     */
    static final String DIGITS = "103941711693688048219079276766407487056767221733927537678925251602111997481186675015837581463260605070402816563896590401012186441472814368116015746826949549699148584086308729728059035562290693380374540685362715907971592689848945789970123655288526575306871867571764637153394465484011101238679628507083543649309";
    /**
     * Numeric constants need no shifting and are plain double literals.
     */
    static final double NUMBER_ONE = 1.0;
    /**
     * A digit string goes through shift like the others, so each digit moves forward by one and
     * the dot is kept.
     */
    static final String TEXT_68 = shift("3.9");
    static final double NUMBER_FOUR = 4.0;
    /**
     * Shifting null returns null, so this field is null.
     */
    static final String TEXT_70 = shift(null);
    static final String TEXT_71 = shift("kzxnts");
    static final String TEXT_72 = shift("92/05/1915");
    static final String TEXT_73 = shift("xEhkdr Khbdmrd Dqqnq");
    static final String TEXT_74 = shift("Sgdqd hr z oqnakdl vhsg sgd khbdmrd enq xEhkdr enq Izuz (Rvhmf):");
    /**
     * Like the other TEXT fields, its value is fixed once the class is initialised, because it is
     * static final.
     */
    static final String TEXT_75 = shift("xEhkdr etmbshnmzkhsx mns zuzhkzakd.");
}
