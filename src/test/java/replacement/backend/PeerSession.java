package replacement.backend;

/** Test access to a seeded profile's session, so a test can upload media as that profile's app would. */
public class PeerSession {
    public static String sid(BackendServer server, String profileId) {
        return server.backend.sessionFor(profileId);
    }
}
