package space.zallera.realitymini.net.model;

/** Auth response models. */
public final class AuthModels {
    /**
     * Only a namespace for the nested records; the private constructor keeps it from being
     * instantiated.
     */
    private AuthModels() {}

    /** A CatID user account. */
    public record CatIdUser(
            String id, String username, String email,
            String minecraftUsername, String minecraftUuid,
            String avatarUrl, String avatarSource, boolean isAdmin, String role) {}

    /** Result of a login: the session token, its expiry and the signed-in user. */
    public record LoginResponse(String token, String expiresAt, CatIdUser user) {}
}
