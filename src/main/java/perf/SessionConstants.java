package perf;

import java.util.UUID;

/** The id of this process's performance session, sent with every performance event. */
public class SessionConstants {
    public static final String sessionId = UUID.randomUUID().toString();
}
