final class GameState {
}
