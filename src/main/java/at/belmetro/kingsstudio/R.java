package at.belmetro.kingsstudio;

/** Minimal R class. */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_kings = 0x7f010000;

        private drawable() {
        }
    }
}
