public class EffectPool {
    // Called on every game reset; no pooled effect outlives a level, so there is nothing to clear.
    public static void reset() {
    }
}
