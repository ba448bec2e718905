public final class GameState {
	boolean active;
    int score;
    boolean paused;

    /**
     * A new state starts unpaused with a score of zero.
     */
    public GameState() {
        this.score = 0;
        this.paused = false;
    }
}
