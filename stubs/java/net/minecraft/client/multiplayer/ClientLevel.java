/*
 * Stand-in for Minecraft's client world, compiled for the build and the example host only and never packed into
 * the mod jar. Only its presence is read.
 */
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
