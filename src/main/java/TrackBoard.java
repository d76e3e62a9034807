final class TrackBoard {
}
