package net.dalsalix.mc.tlcp.model;

/**
 * Base of every item exchanged with a lock: commands, and what a lock's answer decodes to.
 */
public abstract class Entity
{
}
