// Stand-in for the Paper server API: something the server tells listeners about.
package org.bukkit.event;

public abstract class Event {
}
