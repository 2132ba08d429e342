package replacement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Test access to replacement-server state no endpoint shows: the operator's share flag and the reports. */
public final class ServerState {
    private ServerState() {
    }

    /** The operator marks a base as one that must be shared before more files are opened. */
    public static void requireShare(ReplacementServer server, String baseId) {
        synchronized (server.xbase) {
            server.xbase.base(baseId).needShare = true;
        }
    }

    public static List<Map<String, Object>> reports(ReplacementServer server) {
        synchronized (server.xbase) {
            return new ArrayList<>(server.xbase.reports);
        }
    }
}
