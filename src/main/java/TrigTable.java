// Fixed-point trigonometry in degrees, values scaled by 1024.
// The table holds the cosine for 0 to 90 degrees.
public final class TrigTable {

    /**
     * 91 entries, indexed directly by degrees 0 to 90.
     */
    public static short[] sinTable = {
            1024, 1023, 1023, 1022, 1021, 1020, 1018, 1016,
            1014, 1011, 1008, 1005, 1001,  997,  993,  989,
            984,   979,  973,  968,  962,  955,  949,  942,
            935,   928,  920,  912,  904,  895,  886,  877,
            868,   858,  848,  838,  828,  817,  806,  795,
            784,   772,  760,  748,  736,  724,  711,  698,
            685,   671,  658,  644,  630,  616,  601,  587,
            572,   557,  542,  527,  511,  496,  480,  464,
            448,   432,  416,  400,  383,  366,  350,  333,
            316,   299,  282,  265,  247,  230,  212,  195,
            177,   160,  142,  124,  107,   89,   71,   53,
            35,    17,    0,
    };

    // Returns cos(x) * 1024, where x is in degrees.
    public static final int sin(int x) {
        // Java's % keeps the sign, so abs folds negatives; the curve is even, so -30 reads entry
        // 30 (886).
        int angle = Math.abs(x % 360);
        if (angle <= 90) {
            return sinTable[angle];
        }
        if (angle <= 180) {
            // 91 to 180 mirror about 90 with a sign flip, so 120 gives -table[60] = -511.
            return -sinTable[180 - angle];
        }
        if (angle <= 270) {
            return -sinTable[angle - 180];
        }
        // 271 to 359 mirror back onto 1 to 89 with a positive sign.
        return sinTable[360 - angle];
    }

    // Returns sin(x) * 1024, where x is in degrees, as cos(90 - x).
    public static final int cos(int x) {
        return sin(90 - x);
    }
}
