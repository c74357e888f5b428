/**
 * An enemy the hero can seize (state 11 holds it); while held it does nothing of its own. Row
 * value [25] is the icon shown with its health.
 */
public final class Pet extends Unit {
    private boolean held = false;

    public void init() {
        super.init();
        // Row value [25], the icon, kept in stats[75].
        this.stats[75] = this.data[25];
    }

    public final void setHeld(boolean held) {
        this.held = held;
    }

    public boolean update() {
        // While held, Unit's update is skipped entirely and true is returned.
        return this.held || super.update();
    }
}
