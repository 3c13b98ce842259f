/*
 * Stand-in for Forge's event base class, compiled for the build and the example host only and never packed into
 * the mod jar.
 */
package net.minecraftforge.eventbus.api;

public class Event {
}
