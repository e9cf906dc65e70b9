import org.junit.After;

// The game a test starts, stopped after each test
public abstract class GameFixture {
    protected Game game;

    @After
    public void stopGame() throws Exception {
        if (game != null) {
            game.stop();
        }
    }
}
