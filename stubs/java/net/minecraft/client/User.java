/*
 * Stand-in for Minecraft's signed-in user (net.minecraft.client.User), compiled for the build and the example host only and never packed into
 * the mod jar. Name, dashed or plain uuid text and access token.
 */
package net.minecraft.client;

import java.util.UUID;

public class User {
    private final String name;
    private final String uuid;
    private final String accessToken;

    public User(String name, String uuid, String accessToken) {
        this.name = name;
        this.uuid = uuid;
        this.accessToken = accessToken;
    }

    public String m_92546_() {
        return name;
    }

    public String m_92545_() {
        return uuid;
    }

    public String m_92547_() {
        return accessToken;
    }

    /** The profile id, or null when the uuid text is not one. */
    public UUID m_240411_() {
        try {
            String hex = uuid.replace("-", "");
            return new UUID(Long.parseUnsignedLong(hex.substring(0, 16), 16), Long.parseUnsignedLong(hex.substring(16), 16));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
