/*
 * Holds fixed integer tables: small int index fields and int arrays of large id values, all public
 * and static, so they are read without an instance. Nothing here is computed at run time and the
 * class declares no methods, so its only behavior is the one-time assignment in the static
 * initializer, which finishes before other threads or classes can read any field. Index values are
 * small non-negative positions, while the arrays carry the ids themselves, each array in strictly
 * ascending numeric order. Positions and array contents are written in separate places, so editing
 * an array without revisiting the index values changes what any index meant for it refers to.
 */
package app.ui.attrs;

// Attribute id arrays and the indices of single attributes within them.
public final class StyleableIds {

	/**
	 * Each index field is a blank final with no initializer here, and Java requires the static
	 * block to assign every one of them exactly once. Because the value is not given in the
	 * declaration, these fields are not constant expressions: they cannot serve as switch case
	 * labels, and reading one from another class first makes this class initialize.
	 */
	public static final int indexA;
	public static final int indexA1;
	public static final int indexA2;
	public static final int indexA3;
	public static final int indexB;
	public static final int indexB0;
	public static final int indexB1;
	public static final int indexB2;
	public static final int indexB3;
	public static final int indexC;
	public static final int indexC0;
	public static final int indexC1;
	public static final int indexC2;
	public static final int indexC3;
	public static final int indexD;
	public static final int indexD0;
	public static final int indexD1;
	public static final int indexD2;
	public static final int indexD3;
	public static final int indexE0;
	public static final int indexE1;
	public static final int indexE2;
	public static final int indexE3;
	public static final int indexF;
	public static final int indexF0;
	public static final int indexF2;
	public static final int indexG;
	public static final int indexG0;
	public static final int indexG1;
	public static final int indexG2;
	public static final int indexG3;
	public static final int indexH0;
	public static final int indexH1;
	public static final int indexH3;
	public static final int indexI;
	public static final int indexI0;
	public static final int indexI1;
	public static final int indexI2;
	public static final int indexJ;
	public static final int indexJ0;
	public static final int indexJ1;
	public static final int indexJ2;
	public static final int indexJ3;
	public static final int indexK;
	public static final int indexK0;
	public static final int indexK1;
	public static final int indexK2;
	public static final int indexK3;
	public static final int indexL;
	public static final int indexL0;
	public static final int indexL1;
	public static final int indexL2;
	public static final int indexL3;
	public static final int indexM;
	public static final int indexM0;
	public static final int indexM1;
	public static final int indexM2;
	public static final int indexN;
	public static final int indexN0;
	public static final int indexN1;
	public static final int indexN3;
	public static final int indexO;
	public static final int indexO0;
	public static final int indexO1;
	public static final int indexO3;
	public static final int indexP;
	public static final int indexP1;
	public static final int indexP2;
	public static final int indexP3;
	public static final int indexQ0;
	public static final int indexQ1;
	public static final int indexQ2;
	public static final int indexR1;
	public static final int indexR2;
	public static final int indexS;
	public static final int indexS0;
	public static final int indexS1;
	public static final int indexS2;
	public static final int indexT;
	public static final int indexT0;
	public static final int indexT1;
	public static final int indexT2;
	public static final int indexU;
	public static final int indexU0;
	public static final int indexU1;
	public static final int indexU2;
	public static final int indexV0;
	public static final int indexV1;
	public static final int indexV2;
	public static final int indexW;
	public static final int indexW1;
	public static final int indexW2;
	public static final int indexX;
	public static final int indexX0;
	public static final int indexX1;
	public static final int indexX2;
	public static final int indexY;
	public static final int indexY0;
	public static final int indexY1;
	public static final int indexY2;
	public static final int indexZ;
	public static final int indexZ0;
	public static final int indexZ1;
	public static final int indexZ2;
	/**
	 * The Lower series follows the same blank-final scheme, and like the upper-case series several
	 * of its fields share a value (indexLowerB, indexLowerU, indexLowerW and indexLowerZ are all
	 * 0), so a number alone does not identify the field it came from.
	 */
	public static final int indexLowerA1;
	public static final int indexLowerA2;
	public static final int indexLowerA3;
	public static final int indexLowerB;
	public static final int indexLowerB0;
	public static final int indexLowerB2;
	public static final int indexLowerC;
	public static final int indexLowerC0;
	public static final int indexLowerC1;
	public static final int indexLowerC2;
	public static final int indexLowerC3;
	public static final int indexLowerD;
	public static final int indexLowerD0;
	public static final int indexLowerD1;
	public static final int indexLowerD3;
	public static final int indexLowerE;
	public static final int indexLowerE0;
	public static final int indexLowerE1;
	public static final int indexLowerE2;
	public static final int indexLowerE3;
	public static final int indexLowerF;
	public static final int indexLowerF0;
	public static final int indexLowerF1;
	public static final int indexLowerF2;
	public static final int indexLowerF3;
	public static final int indexLowerG;
	public static final int indexLowerG0;
	public static final int indexLowerG1;
	public static final int indexLowerG2;
	public static final int indexLowerG3;
	public static final int indexLowerH;
	public static final int indexLowerH0;
	public static final int indexLowerH1;
	public static final int indexLowerH2;
	public static final int indexLowerH3;
	public static final int indexLowerI;
	public static final int indexLowerI1;
	public static final int indexLowerI3;
	public static final int indexLowerJ;
	public static final int indexLowerJ0;
	public static final int indexLowerJ1;
	public static final int indexLowerJ2;
	public static final int indexLowerJ3;
	public static final int indexLowerK;
	public static final int indexLowerK0;
	public static final int indexLowerK2;
	public static final int indexLowerK3;
	public static final int indexLowerL;
	public static final int indexLowerL0;
	public static final int indexLowerL1;
	public static final int indexLowerL3;
	public static final int indexLowerM;
	public static final int indexLowerM0;
	public static final int indexLowerM1;
	public static final int indexLowerM3;
	public static final int indexLowerN;
	public static final int indexLowerN0;
	public static final int indexLowerN1;
	public static final int indexLowerN2;
	public static final int indexLowerN3;
	public static final int indexLowerO;
	public static final int indexLowerO0;
	public static final int indexLowerO1;
	public static final int indexLowerO2;
	public static final int indexLowerO3;
	public static final int indexLowerP;
	public static final int indexLowerP0;
	public static final int indexLowerP1;
	public static final int indexLowerP3;
	public static final int indexLowerQ;
	public static final int indexLowerQ0;
	public static final int indexLowerQ1;
	public static final int indexLowerQ2;
	public static final int indexLowerQ3;
	public static final int indexLowerR;
	public static final int indexLowerR0;
	public static final int indexLowerR1;
	public static final int indexLowerR2;
	public static final int indexLowerR3;
	public static final int indexLowerS;
	public static final int indexLowerS0;
	public static final int indexLowerS1;
	public static final int indexLowerS2;
	public static final int indexLowerS3;
	public static final int indexLowerT0;
	public static final int indexLowerT1;
	public static final int indexLowerT2;
	public static final int indexLowerT3;
	public static final int indexLowerU;
	public static final int indexLowerU0;
	public static final int indexLowerU2;
	public static final int indexLowerU3;
	public static final int indexLowerV0;
	public static final int indexLowerV2;
	public static final int indexLowerV3;
	public static final int indexLowerW;
	public static final int indexLowerW0;
	public static final int indexLowerW1;
	public static final int indexLowerW2;
	public static final int indexLowerW3;
	public static final int indexLowerX0;
	public static final int indexLowerX1;
	public static final int indexLowerX2;
	public static final int indexLowerX3;
	public static final int indexLowerY0;
	public static final int indexLowerY2;
	public static final int indexLowerY3;
	public static final int indexLowerZ;
	public static final int indexLowerZ0;
	public static final int indexLowerZ1;
	public static final int indexLowerZ2;
	public static final int indexLowerZ3;

	/**
	 * Each array field is final only as a reference: it cannot be rebound after the static block,
	 * but its int elements stay writable. Every reader gets the same array object, so a write
	 * through any reference changes the value all other readers see.
	 */
	public static final int[] attributesMain;
	public static final int[] attributesSingle;
	public static final int[] attributesFlag;
	public static final int[] attributesEmpty;
	public static final int[] attributesSmall;
	public static final int[] attributesPair;
	public static final int[] attributesEight;
	public static final int[] attributesNone;
	public static final int[] attributesFourB;
	public static final int[] attributesFour;
	public static final int[] attributesSeven;
	public static final int[] attributesTwentyTwo;
	public static final int[] attributesLarge;
	public static final int[] attributesOneId;
	public static final int[] attributesFourAlt;
	public static final int[] attributesFourAltB;
	public static final int[] attributesEightAlt;
	public static final int[] attributesNine;
	public static final int[] attributesFourAltC;
	public static final int[] attributesTwo;
	public static final int[] attributesSix;
	public static final int[] attributesTwentyTwoAlt;
	public static final int[] attributesNineAlt;
	public static final int[] attributesThree;
	public static final int[] attributesOneAlt;
	public static final int[] attributesTwoAlt;
	public static final int[] attributesSeventeen;
	public static final int[] attributesFive;
	public static final int[] attributesFourteen;
	public static final int[] attributesSixteen;
	public static final int[] attributesThirty;
	public static final int[] attributesFive2;
	public static final int[] attributesThreeAlt;
	public static final int[] attributesThreeAltB;

	static {
		// Assignments run in textual order during class initialization. Every index value assigned
		// here lies between 0 and 126 inclusive.
		indexA = 2;
		indexA1 = 1;
		indexA2 = 10;
		// indexA3 through indexE3 step from 25 to 29. Only attributesThirty (30 entries) and
		// attributesLarge have 30 or more ids, so they are the only arrays in which position 29
		// exists.
		indexA3 = 25;
		indexB = 3;
		indexB0 = 0;
		indexB1 = 2;
		indexB2 = 11;
		indexB3 = 26;
		indexC = 4;
		indexC0 = 1;
		indexC1 = 3;
		indexC2 = 12;
		indexC3 = 27;
		indexD = 5;
		// Values 86 and 116 to 126 are larger than every array length except that of
		// attributesLarge, which has 127 entries. From indexE0 to indexO0 the digit-0 series runs
		// one apart, from 116 up to 126.
		indexD0 = 86;
		indexD1 = 4;
		indexD2 = 13;
		indexD3 = 28;
		indexE0 = 116;
		indexE1 = 5;
		indexE2 = 14;
		indexE3 = 29;
		indexF = 0;
		indexF0 = 117;
		indexF2 = 15;
		indexG = 1;
		indexG0 = 118;
		// From indexG1 the digit-1 series restarts at 0 and rises by one per letter to indexZ1 at
		// 19. The 20 fields from G1 through Z1 therefore cover 0 to 19 with no gaps or repeats,
		// and keeping that run contiguous after an insertion means renumbering every later field
		// in it.
		indexG1 = 0;
		indexG2 = 16;
		indexG3 = 0;
		indexH0 = 119;
		indexH1 = 1;
		indexH3 = 4;
		// indexI through indexP take 0 to 7 in order, one apart. indexF and indexG (0 and 1)
		// together with indexA through indexD (2 to 5) form a second run that covers 0 to 5.
		indexI = 0;
		indexI0 = 120;
		indexI1 = 2;
		indexI2 = 0;
		indexJ = 1;
		indexJ0 = 121;
		indexJ1 = 3;
		indexJ2 = 1;
		indexJ3 = 0;
		indexK = 2;
		indexK0 = 122;
		indexK1 = 4;
		indexK2 = 2;
		indexK3 = 1;
		indexL = 3;
		indexL0 = 123;
		indexL1 = 5;
		indexL2 = 3;
		indexL3 = 2;
		indexM = 4;
		indexM0 = 124;
		indexM1 = 6;
		indexM2 = 4;
		indexN = 5;
		indexN0 = 125;
		indexN1 = 7;
		indexN3 = 0;
		indexO = 6;
		indexO0 = 126;
		indexO1 = 8;
		indexO3 = 1;
		indexP = 7;
		indexP1 = 9;
		indexP2 = 0;
		indexP3 = 2;
		indexQ0 = 0;
		indexQ1 = 10;
		indexQ2 = 1;
		indexR1 = 11;
		indexR2 = 2;
		indexS = 1;
		indexS0 = 0;
		indexS1 = 12;
		indexS2 = 3;
		indexT = 2;
		indexT0 = 1;
		indexT1 = 13;
		indexT2 = 4;
		indexU = 3;
		indexU0 = 2;
		indexU1 = 14;
		indexU2 = 5;
		indexV0 = 3;
		indexV1 = 15;
		indexV2 = 10;
		indexW = 0;
		indexW1 = 16;
		indexW2 = 11;
		indexX = 1;
		indexX0 = 0;
		indexX1 = 17;
		indexX2 = 12;
		indexY = 2;
		indexY0 = 1;
		indexY1 = 18;
		indexY2 = 13;
		indexZ = 3;
		indexZ0 = 2;
		indexZ1 = 19;
		indexZ2 = 14;
		indexLowerA1 = 3;
		indexLowerA2 = 20;
		indexLowerA3 = 15;
		// indexLowerB through indexLowerS strictly increase from 0 to 28 but skip values such as 4
		// to 6, 8 and 11. Neighbouring names therefore do not imply neighbouring numbers; for
		// example, indexLowerE is 3 and indexLowerF is 7.
		indexLowerB = 0;
		indexLowerB0 = 0;
		indexLowerB2 = 21;
		indexLowerC = 1;
		indexLowerC0 = 1;
		indexLowerC1 = 0;
		indexLowerC2 = 22;
		indexLowerC3 = 0;
		indexLowerD = 2;
		indexLowerD0 = 2;
		indexLowerD1 = 1;
		// indexLowerD3 through indexLowerZ3 climb by exactly one per letter, from 2 to 24, with
		// indexLowerC3 at 0 just before them. Changing one value in the middle breaks that
		// one-step pattern for every later field.
		indexLowerD3 = 2;
		indexLowerE = 3;
		indexLowerE0 = 3;
		indexLowerE1 = 2;
		indexLowerE2 = 1;
		indexLowerE3 = 3;
		indexLowerF = 7;
		indexLowerF0 = 4;
		indexLowerF1 = 3;
		indexLowerF2 = 5;
		indexLowerF3 = 4;
		indexLowerG = 9;
		indexLowerG0 = 5;
		indexLowerG1 = 4;
		indexLowerG2 = 7;
		indexLowerG3 = 5;
		indexLowerH = 10;
		indexLowerH0 = 6;
		indexLowerH1 = 5;
		indexLowerH2 = 8;
		indexLowerH3 = 6;
		indexLowerI = 12;
		indexLowerI1 = 6;
		indexLowerI3 = 7;
		indexLowerJ = 13;
		indexLowerJ0 = 1;
		indexLowerJ1 = 7;
		indexLowerJ2 = 0;
		indexLowerJ3 = 8;
		indexLowerK = 14;
		indexLowerK0 = 2;
		indexLowerK2 = 2;
		indexLowerK3 = 9;
		indexLowerL = 15;
		indexLowerL0 = 3;
		indexLowerL1 = 0;
		indexLowerL3 = 10;
		indexLowerM = 17;
		indexLowerM0 = 4;
		indexLowerM1 = 1;
		indexLowerM3 = 11;
		indexLowerN = 20;
		indexLowerN0 = 5;
		indexLowerN1 = 2;
		indexLowerN2 = 0;
		indexLowerN3 = 12;
		indexLowerO = 22;
		indexLowerO0 = 6;
		indexLowerO1 = 3;
		indexLowerO2 = 1;
		indexLowerO3 = 13;
		indexLowerP = 25;
		indexLowerP0 = 7;
		indexLowerP1 = 4;
		indexLowerP3 = 14;
		indexLowerQ = 26;
		indexLowerQ0 = 8;
		indexLowerQ1 = 5;
		indexLowerQ2 = 0;
		indexLowerQ3 = 15;
		indexLowerR = 27;
		indexLowerR0 = 9;
		indexLowerR1 = 6;
		indexLowerR2 = 1;
		indexLowerR3 = 16;
		indexLowerS = 28;
		indexLowerS0 = 10;
		indexLowerS1 = 7;
		indexLowerS2 = 2;
		indexLowerS3 = 17;
		indexLowerT0 = 11;
		indexLowerT1 = 8;
		indexLowerT2 = 3;
		indexLowerT3 = 18;
		indexLowerU = 0;
		indexLowerU0 = 12;
		indexLowerU2 = 4;
		indexLowerU3 = 19;
		indexLowerV0 = 13;
		indexLowerV2 = 5;
		indexLowerV3 = 20;
		indexLowerW = 0;
		indexLowerW0 = 14;
		indexLowerW1 = 0;
		indexLowerW2 = 6;
		indexLowerW3 = 21;
		indexLowerX0 = 15;
		indexLowerX1 = 1;
		indexLowerX2 = 7;
		indexLowerX3 = 22;
		indexLowerY0 = 18;
		indexLowerY2 = 8;
		indexLowerY3 = 23;
		indexLowerZ = 0;
		indexLowerZ0 = 19;
		indexLowerZ1 = 0;
		indexLowerZ2 = 9;
		indexLowerZ3 = 24;

		// attributesMain holds 29 ids, so valid positions run from 0 to 28. Inserting an id
		// anywhere but at the end moves every later entry up by one position.
		attributesMain = new int[]{
				2130968627, 2130968628, 2130968629, 2130968672, 2130968673, 2130968674, 2130968675, 2130968676,
				2130968677, 2130968679, 2130968684, 2130968685, 2130968704, 2130968722, 2130968723, 2130968724,
				2130968725, 2130968726, 2130968733, 2130968736, 2130968756, 2130968764, 2130968776, 2130968779,
				2130968780, 2130968809, 2130968812, 2130968840, 2130968849
		};

		// attributesSingle and attributesFourAltC both begin with 16842931, and attributesMain and
		// attributesSmall share their first two ids. An id can appear in several arrays, so a
		// position only means something together with the array it is read from.
		attributesSingle = new int[]{
				16842931,
		};

		attributesFlag = new int[]{
				16843071,
		};

		// Zero length, so every element access throws ArrayIndexOutOfBoundsException, while a loop
		// over the array runs zero times.
		attributesEmpty = new int[]{};

		attributesSmall = new int[]{
				2130968627, 2130968628, 2130968655, 2130968722, 2130968812, 2130968849,
		};

		attributesPair = new int[]{
				2130968706, 2130968734,
		};

		attributesEight = new int[]{
				16842994, 2130968641, 2130968642, 2130968745, 2130968746, 2130968761, 2130968799, 2130968800,
		};

		// attributesNone is also empty but is created as a separate object from attributesEmpty.
		// Comparing the two with == yields false even though their contents are equal.
		attributesNone = new int[]{};

		attributesFourB = new int[]{
				16843033, 2130968805, 2130968838, 2130968839
		};

		attributesFour = new int[]{
				16843074, 2130968835, 2130968836, 2130968837,
		};

		attributesSeven = new int[]{
				16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667,
		};

		attributesTwentyTwo = new int[]{
				16842804, 2130968622, 2130968623, 2130968624, 2130968625, 2130968626, 2130968689, 2130968690,
				2130968691, 2130968692, 2130968694, 2130968695, 2130968696, 2130968697, 2130968705, 2130968707,
				2130968709, 2130968718, 2130968738, 2130968740, 2130968818, 2130968829,
		};

		// attributesLarge holds 127 ids, so its last position is 126, which is also the largest
		// index value assigned above.
		attributesLarge = new int[]{
				16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581,
				2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590,
				2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598,
				2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606,
				2130968607, 2130968608, 2130968611, 2130968612, 2130968613, 2130968614, 2130968615, 2130968621,
				2130968633, 2130968634, 2130968635, 2130968636, 2130968637, 2130968638, 2130968644, 2130968645,
				2130968651, 2130968652, 2130968659, 2130968660, 2130968661, 2130968662, 2130968663, 2130968664,
				2130968665, 2130968666, 2130968667, 2130968669, 2130968678, 2130968681, 2130968682, 2130968683,
				2130968686, 2130968688, 2130968699, 2130968700, 2130968701, 2130968702, 2130968703, 2130968724,
				2130968732, 2130968741, 2130968742, 2130968743, 2130968744, 2130968747, 2130968748, 2130968749,
				2130968750, 2130968751, 2130968752, 2130968753, 2130968754, 2130968755, 2130968772, 2130968773,
				2130968774, 2130968775, 2130968777, 2130968784, 2130968785, 2130968786, 2130968787, 2130968791,
				2130968792, 2130968793, 2130968794, 2130968802, 2130968803, 2130968816, 2130968819, 2130968820,
				2130968821, 2130968822, 2130968823, 2130968824, 2130968825, 2130968826, 2130968827, 2130968828,
				2130968850, 2130968851, 2130968852, 2130968853, 2130968859, 2130968861, 2130968862, 2130968863,
				2130968864, 2130968865, 2130968866, 2130968867, 2130968868, 2130968869, 2130968870,
		};

		attributesOneId = new int[]{
				2130968616,
		};

		attributesFourAlt = new int[]{
				16843016, 2130968648, 2130968649, 2130968650,
		};

		attributesFourAltB= new int[]{
				16843015, 2130968639, 2130968646, 2130968647,
		};

		attributesEightAlt = new int[]{
				2130968619, 2130968620, 2130968632, 2130968658, 2130968693, 2130968720, 2130968801, 2130968831,
		};

		attributesNine = new int[]{
				16842927, 16842948, 16843046, 16843047, 16843048, 2130968685, 2130968687, 2130968759, 2130968797,
		};

		attributesFourAltC= new int[]{
				16842931, 16842996, 16842997, 16843137,
		};

		attributesTwo= new int[]{
				16843436, 16843437,
		};

		attributesSix= new int[]{
				16842766, 16842960, 16843156, 16843230, 16843231, 16843232,
		};

		// attributesTwentyTwoAlt is given 23 ids here, so its length is 23 and valid positions run
		// from 0 to 22.
		attributesTwentyTwoAlt = new int[]{
				16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
				16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609, 2130968610, 2130968618, 2130968671,
				2130968727, 2130968728, 2130968766, 2130968796, 2130968854,
		};

		attributesNineAlt= new int[]{
				16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130968778, 2130968807,
		};

		attributesThree= new int[]{
				16843126, 16843465, 2130968767,
		};

		attributesOneAlt= new int[]{
				2130968806,
		};

		attributesTwoAlt= new int[]{
				2130968768, 2130968771,
		};

		attributesSeventeen= new int[]{
				16842970, 16843039, 16843296, 16843364, 2130968654, 2130968670, 2130968680, 2130968721,
				2130968729, 2130968739, 2130968781, 2130968782, 2130968789, 2130968790, 2130968808, 2130968813,
				2130968860,
		};

		attributesFive= new int[]{
				16842930, 16843126, 16843131, 16843362, 2130968776,
		};
		attributesFourteen= new int[]{
				16843044, 16843045, 16843074, 2130968798, 2130968804, 2130968814, 2130968815, 2130968817,
				2130968832, 2130968833, 2130968834, 2130968855, 2130968856, 2130968857,
		};

		// The last four ids here, 2130968709, 2130968718, 2130968818 and 2130968829, sit at
		// positions 12 to 15. In attributesTwentyTwo the same ids sit at positions 16, 17, 20 and
		// 21, which shows that a shared id does not keep its position from one array to another.
		attributesSixteen= new int[]{
				16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
				16843108, 16843692, 16844165, 2130968709, 2130968718, 2130968818, 2130968829,
		};

		// attributesThirty has 30 entries, positions 0 to 29. It contains 2130968776 at position
		// 17, and attributesMain holds that same id at position 22.
		attributesThirty= new int[]{
				16842927, 16843072, 2130968640, 2130968656, 2130968657, 2130968672, 2130968673, 2130968674,
				2130968675, 2130968676, 2130968677, 2130968756, 2130968757, 2130968758, 2130968760, 2130968762,
				2130968763, 2130968776, 2130968809, 2130968810, 2130968811, 2130968840, 2130968841, 2130968842,
				2130968843, 2130968844, 2130968845, 2130968846, 2130968847, 2130968848,
		};

		attributesFive2= new int[]{
				16842752, 16842970, 2130968769, 2130968770, 2130968830,
		};

		attributesThreeAlt= new int[]{
				16842964, 2130968630, 2130968631,
		};

		// Like attributesThreeAlt, this array has three entries, so only indices 0, 1 and 2 are
		// valid against it.
		attributesThreeAltB= new int[]{
				16842960, 16842994, 16842995,
		};
	}
}
