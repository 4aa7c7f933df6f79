package test.mythology;

/**
 * Paces the interstitial shown when a category screen is left: every third exit may show one. The
 * count lives as long as the process.
 */
public class Singleton {
    private static final int EXITS_PER_AD = 3;
    private static Singleton instance;
    private int exits;

    private Singleton() {
    }

    public static synchronized Singleton getInstance() {
        if (instance == null) {
            instance = new Singleton();
        }
        return instance;
    }

    public boolean startAd() {
        exits++;
        return exits % EXITS_PER_AD == 0;
    }
}
