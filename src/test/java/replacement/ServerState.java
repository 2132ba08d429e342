package replacement;

/** Test access to replacement-server state no endpoint shows: the operator's share flag. */
public final class ServerState {
    private ServerState() {
    }

    /** The operator marks a base as one that must be shared before more files are opened. */
    public static void requireShare(ReplacementServer server, String baseId) {
        synchronized (server.xbase) {
            server.xbase.base(baseId).needShare = true;
        }
    }
}
