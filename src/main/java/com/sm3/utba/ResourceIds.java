package com.sm3.utba;

/**
 * Table of fixed int constants: a base field for each letter and case, plus numbered variants.
 * Upper A to D have variants 0 to 2, upper E to Z only 0 and 1, and every lower letter has 0 to 2.
 */
public final class ResourceIds {

    /**
     * These are blank finals assigned in the static block, not constant variables. The compiler
     * therefore does not inline them into other classes, and they cannot serve as case labels in a
     * switch.
     */
    public static final int resIdUpperA;
    public static final int resIdUpperA0;
    public static final int resIdUpperA1;
    public static final int resIdUpperA2;
    public static final int resIdUpperB;
    public static final int resIdUpperB0;
    public static final int resIdUpperB1;
    public static final int resIdUpperB2;
    public static final int resIdUpperC;
    public static final int resIdUpperC0;
    public static final int resIdUpperC1;
    public static final int resIdUpperC2;
    public static final int resIdUpperD;
    public static final int resIdUpperD0;
    public static final int resIdUpperD1;
    public static final int resIdUpperD2;
    /**
     * From E on, upper letters stop at variant 1. There is no resIdUpperE2 through resIdUpperZ2.
     */
    public static final int resIdUpperE;
    public static final int resIdUpperE0;
    public static final int resIdUpperE1;
    public static final int resIdUpperF;
    public static final int resIdUpperF0;
    public static final int resIdUpperF1;
    public static final int resIdUpperG;
    public static final int resIdUpperG0;
    public static final int resIdUpperG1;
    public static final int resIdUpperH;
    public static final int resIdUpperH0;
    public static final int resIdUpperH1;
    public static final int resIdUpperI;
    public static final int resIdUpperI0;
    public static final int resIdUpperI1;
    public static final int resIdUpperJ;
    public static final int resIdUpperJ0;
    public static final int resIdUpperJ1;
    public static final int resIdUpperK;
    public static final int resIdUpperK0;
    public static final int resIdUpperK1;
    public static final int resIdUpperL;
    public static final int resIdUpperL0;
    public static final int resIdUpperL1;
    public static final int resIdUpperM;
    public static final int resIdUpperM0;
    public static final int resIdUpperM1;
    public static final int resIdUpperN;
    public static final int resIdUpperN0;
    public static final int resIdUpperN1;
    public static final int resIdUpperO;
    public static final int resIdUpperO0;
    public static final int resIdUpperO1;
    public static final int resIdUpperP;
    public static final int resIdUpperP0;
    public static final int resIdUpperP1;
    public static final int resIdUpperQ;
    public static final int resIdUpperQ0;
    public static final int resIdUpperQ1;
    public static final int resIdUpperR;
    public static final int resIdUpperR0;
    public static final int resIdUpperR1;
    public static final int resIdUpperS;
    public static final int resIdUpperS0;
    public static final int resIdUpperS1;
    public static final int resIdUpperT;
    public static final int resIdUpperT0;
    public static final int resIdUpperT1;
    public static final int resIdUpperU;
    public static final int resIdUpperU0;
    public static final int resIdUpperU1;
    public static final int resIdUpperV;
    public static final int resIdUpperV0;
    public static final int resIdUpperV1;
    public static final int resIdUpperW;
    public static final int resIdUpperW0;
    public static final int resIdUpperW1;
    public static final int resIdUpperX;
    public static final int resIdUpperX0;
    public static final int resIdUpperX1;
    public static final int resIdUpperY;
    public static final int resIdUpperY0;
    public static final int resIdUpperY1;
    public static final int resIdUpperZ;
    public static final int resIdUpperZ0;
    public static final int resIdUpperZ1;

    /**
     * Lower letters all have variants 0, 1 and 2, so this block has four fields per letter against
     * three for most upper letters.
     */
    public static final int resIdLowerA;
    public static final int resIdLowerA0;
    public static final int resIdLowerA1;
    public static final int resIdLowerA2;
    public static final int resIdLowerB;
    public static final int resIdLowerB0;
    public static final int resIdLowerB1;
    public static final int resIdLowerB2;
    public static final int resIdLowerC;
    public static final int resIdLowerC0;
    public static final int resIdLowerC1;
    public static final int resIdLowerC2;
    public static final int resIdLowerD;
    public static final int resIdLowerD0;
    public static final int resIdLowerD1;
    public static final int resIdLowerD2;
    public static final int resIdLowerE;
    public static final int resIdLowerE0;
    public static final int resIdLowerE1;
    public static final int resIdLowerE2;
    public static final int resIdLowerF;
    public static final int resIdLowerF0;
    public static final int resIdLowerF1;
    public static final int resIdLowerF2;
    public static final int resIdLowerG;
    public static final int resIdLowerG0;
    public static final int resIdLowerG1;
    public static final int resIdLowerG2;
    public static final int resIdLowerH;
    public static final int resIdLowerH0;
    public static final int resIdLowerH1;
    public static final int resIdLowerH2;
    public static final int resIdLowerI;
    public static final int resIdLowerI0;
    public static final int resIdLowerI1;
    public static final int resIdLowerI2;
    public static final int resIdLowerJ;
    public static final int resIdLowerJ0;
    public static final int resIdLowerJ1;
    public static final int resIdLowerJ2;
    public static final int resIdLowerK;
    public static final int resIdLowerK0;
    public static final int resIdLowerK1;
    public static final int resIdLowerK2;
    public static final int resIdLowerL;
    public static final int resIdLowerL0;
    public static final int resIdLowerL1;
    public static final int resIdLowerL2;
    public static final int resIdLowerM;
    public static final int resIdLowerM0;
    public static final int resIdLowerM1;
    public static final int resIdLowerM2;
    public static final int resIdLowerN;
    public static final int resIdLowerN0;
    public static final int resIdLowerN1;
    public static final int resIdLowerN2;
    public static final int resIdLowerO;
    public static final int resIdLowerO0;
    public static final int resIdLowerO1;
    public static final int resIdLowerO2;
    public static final int resIdLowerP;
    public static final int resIdLowerP0;
    public static final int resIdLowerP1;
    public static final int resIdLowerP2;
    public static final int resIdLowerQ;
    public static final int resIdLowerQ0;
    public static final int resIdLowerQ1;
    public static final int resIdLowerQ2;
    public static final int resIdLowerR;
    public static final int resIdLowerR0;
    public static final int resIdLowerR1;
    public static final int resIdLowerR2;
    public static final int resIdLowerS;
    public static final int resIdLowerS0;
    public static final int resIdLowerS1;
    public static final int resIdLowerS2;
    public static final int resIdLowerT;
    public static final int resIdLowerT0;
    public static final int resIdLowerT1;
    public static final int resIdLowerT2;
    public static final int resIdLowerU;
    public static final int resIdLowerU0;
    public static final int resIdLowerU1;
    public static final int resIdLowerU2;
    public static final int resIdLowerV;
    public static final int resIdLowerV0;
    public static final int resIdLowerV1;
    public static final int resIdLowerV2;
    public static final int resIdLowerW;
    public static final int resIdLowerW0;
    public static final int resIdLowerW1;
    public static final int resIdLowerW2;
    public static final int resIdLowerX;
    public static final int resIdLowerX0;
    public static final int resIdLowerX1;
    public static final int resIdLowerX2;
    public static final int resIdLowerY;
    public static final int resIdLowerY0;
    public static final int resIdLowerY1;
    public static final int resIdLowerY2;
    public static final int resIdLowerZ;
    public static final int resIdLowerZ0;
    public static final int resIdLowerZ1;
    public static final int resIdLowerZ2;

    static {
        // Each field must be assigned exactly once here, or the class does not compile. The block
        // runs once, on first use of the class. Within one series (base, 0, 1 or 2) values rise
        // strictly from A to Z, for example resIdUpperA = 2131361946 and resIdUpperB = 2131361947.
        // The series do not overlap: lower base is below upper base, then come lower 0, upper 0,
        // lower 1, upper 1, lower 2 and upper 2. As a result no two fields share a value, and a
        // value maps back to one field. A new value keeps that only if it falls outside every
        // existing range.
        resIdUpperA = 2131361946;
        resIdUpperA0 = 2131362053;
        resIdUpperA1 = 2131362203;
        resIdUpperA2 = 2131362476;
        resIdUpperB = 2131361947;
        resIdUpperB0 = 2131362056;
        resIdUpperB1 = 2131362204;
        resIdUpperB2 = 2131362477;
        resIdUpperC = 2131361948;
        resIdUpperC0 = 2131362057;
        resIdUpperC1 = 2131362205;
        resIdUpperC2 = 2131362541;
        resIdUpperD = 2131361949;
        resIdUpperD0 = 2131362058;
        resIdUpperD1 = 2131362206;
        // resIdUpperD2 sits far above the other upper 2 values, yet still keeps the series rising
        // after resIdUpperC2.
        resIdUpperD2 = 2131363129;
        resIdUpperE = 2131361950;
        resIdUpperE0 = 2131362059;
        resIdUpperE1 = 2131362207;
        // There is a step of 2 from resIdUpperE to resIdUpperF; values need not be consecutive.
        resIdUpperF = 2131361952;
        resIdUpperF0 = 2131362060;
        resIdUpperF1 = 2131362208;
        resIdUpperG = 2131361953;
        resIdUpperG0 = 2131362061;
        resIdUpperG1 = 2131362209;
        resIdUpperH = 2131361954;
        resIdUpperH0 = 2131362062;
        resIdUpperH1 = 2131362212;
        resIdUpperI = 2131361956;
        resIdUpperI0 = 2131362063;
        resIdUpperI1 = 2131362213;
        resIdUpperJ = 2131361958;
        resIdUpperJ0 = 2131362068;
        resIdUpperJ1 = 2131362215;
        resIdUpperK = 2131361959;
        resIdUpperK0 = 2131362069;
        resIdUpperK1 = 2131362220;
        resIdUpperL = 2131361960;
        resIdUpperL0 = 2131362114;
        resIdUpperL1 = 2131362222;
        resIdUpperM = 2131361961;
        resIdUpperM0 = 2131362115;
        resIdUpperM1 = 2131362223;
        resIdUpperN = 2131361962;
        resIdUpperN0 = 2131362116;
        resIdUpperN1 = 2131362227;
        resIdUpperO = 2131361976;
        resIdUpperO0 = 2131362118;
        resIdUpperO1 = 2131362228;
        resIdUpperP = 2131361977;
        resIdUpperP0 = 2131362119;
        resIdUpperP1 = 2131362229;
        resIdUpperQ = 2131361978;
        resIdUpperQ0 = 2131362128;
        resIdUpperQ1 = 2131362230;
        resIdUpperR = 2131361979;
        resIdUpperR0 = 2131362129;
        resIdUpperR1 = 2131362232;
        resIdUpperS = 2131361980;
        resIdUpperS0 = 2131362130;
        resIdUpperS1 = 2131362233;
        resIdUpperT = 2131361983;
        resIdUpperT0 = 2131362131;
        resIdUpperT1 = 2131362234;
        resIdUpperU = 2131361984;
        resIdUpperU0 = 2131362133;
        resIdUpperU1 = 2131362235;
        // resIdUpperV jumps from 2131361984 to 2131362008 but stays below resIdLowerA0 =
        // 2131362013, keeping the upper base range clear of the lower 0 range.
        resIdUpperV = 2131362008;
        resIdUpperV0 = 2131362134;
        resIdUpperV1 = 2131362237;
        resIdUpperW = 2131362009;
        resIdUpperW0 = 2131362135;
        resIdUpperW1 = 2131362238;
        resIdUpperX = 2131362010;
        resIdUpperX0 = 2131362136;
        resIdUpperX1 = 2131362240;
        resIdUpperY = 2131362011;
        resIdUpperY0 = 2131362137;
        resIdUpperY1 = 2131362241;
        resIdUpperZ = 2131362012;
        resIdUpperZ0 = 2131362138;
        resIdUpperZ1 = 2131362244;


        // The lower base series runs from 2131361805 to 2131361945, one below resIdUpperA, so the
        // two base series meet without overlapping.
        resIdLowerA = 2131361805;
        resIdLowerA0 = 2131362013;
        resIdLowerA1 = 2131362139;
        resIdLowerA2 = 2131362246;
        resIdLowerB = 2131361811;
        resIdLowerB0 = 2131362014;
        resIdLowerB1 = 2131362140;
        resIdLowerB2 = 2131362247;
        resIdLowerC = 2131361888;
        resIdLowerC0 = 2131362015;
        resIdLowerC1 = 2131362141;
        resIdLowerC2 = 2131362248;
        resIdLowerD = 2131361889;
        resIdLowerD0 = 2131362016;
        resIdLowerD1 = 2131362142;
        resIdLowerD2 = 2131362249;
        resIdLowerE = 2131361898;
        resIdLowerE0 = 2131362017;
        resIdLowerE1 = 2131362143;
        resIdLowerE2 = 2131362250;
        resIdLowerF = 2131361899;
        resIdLowerF0 = 2131362018;
        resIdLowerF1 = 2131362144;
        resIdLowerF2 = 2131362251;
        resIdLowerG = 2131361903;
        resIdLowerG0 = 2131362019;
        resIdLowerG1 = 2131362145;
        resIdLowerG2 = 2131362252;
        resIdLowerH = 2131361904;
        resIdLowerH0 = 2131362024;
        resIdLowerH1 = 2131362146;
        resIdLowerH2 = 2131362253;
        resIdLowerI = 2131361905;
        resIdLowerI0 = 2131362025;
        resIdLowerI1 = 2131362147;
        resIdLowerI2 = 2131362254;
        resIdLowerJ = 2131361906;
        resIdLowerJ0 = 2131362026;
        resIdLowerJ1 = 2131362148;
        resIdLowerJ2 = 2131362255;
        resIdLowerK = 2131361907;
        resIdLowerK0 = 2131362027;
        resIdLowerK1 = 2131362149;
        resIdLowerK2 = 2131362256;
        resIdLowerL = 2131361908;
        resIdLowerL0 = 2131362028;
        resIdLowerL1 = 2131362150;
        resIdLowerL2 = 2131362257;
        resIdLowerM = 2131361909;
        resIdLowerM0 = 2131362029;
        resIdLowerM1 = 2131362154;
        resIdLowerM2 = 2131362258;
        resIdLowerN = 2131361910;
        resIdLowerN0 = 2131362031;
        resIdLowerN1 = 2131362155;
        resIdLowerN2 = 2131362259;
        resIdLowerO = 2131361912;
        resIdLowerO0 = 2131362032;
        resIdLowerO1 = 2131362156;
        resIdLowerO2 = 2131362260;
        resIdLowerP = 2131361913;
        resIdLowerP0 = 2131362033;
        resIdLowerP1 = 2131362158;
        resIdLowerP2 = 2131362261;
        resIdLowerQ = 2131361914;
        resIdLowerQ0 = 2131362034;
        resIdLowerQ1 = 2131362159;
        resIdLowerQ2 = 2131362262;
        resIdLowerR = 2131361916;
        resIdLowerR0 = 2131362035;
        resIdLowerR1 = 2131362160;
        resIdLowerR2 = 2131362263;
        resIdLowerS = 2131361917;
        resIdLowerS0 = 2131362036;
        resIdLowerS1 = 2131362175;
        resIdLowerS2 = 2131362264;
        resIdLowerT = 2131361921;
        resIdLowerT0 = 2131362038;
        resIdLowerT1 = 2131362180;
        resIdLowerT2 = 2131362277;
        resIdLowerU = 2131361924;
        resIdLowerU0 = 2131362039;
        resIdLowerU1 = 2131362181;
        resIdLowerU2 = 2131362278;
        resIdLowerV = 2131361930;
        resIdLowerV0 = 2131362047;
        resIdLowerV1 = 2131362183;
        resIdLowerV2 = 2131362279;
        resIdLowerW = 2131361931;
        resIdLowerW0 = 2131362049;
        resIdLowerW1 = 2131362191;
        resIdLowerW2 = 2131362281;
        resIdLowerX = 2131361932;
        resIdLowerX0 = 2131362050;
        resIdLowerX1 = 2131362192;
        resIdLowerX2 = 2131362282;
        resIdLowerY = 2131361944;
        resIdLowerY0 = 2131362051;
        resIdLowerY1 = 2131362195;
        resIdLowerY2 = 2131362284;
        resIdLowerZ = 2131361945;
        resIdLowerZ0 = 2131362052;
        resIdLowerZ1 = 2131362196;
        // resIdLowerZ2 is the largest lower value and still below resIdUpperA2 = 2131362476,
        // keeping lower 2 clear of upper 2.
        resIdLowerZ2 = 2131362415;
    }
}
