public final class GameState {
	boolean active;
    int group;
    boolean won;

    /**
     * A new state starts with no group and not won.
     */
    public GameState() {
        this.group = 0;
        this.won = false;
    }
}
