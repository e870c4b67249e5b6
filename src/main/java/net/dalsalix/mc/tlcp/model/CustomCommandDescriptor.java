/*
 * Immutable value holding one decoded custom command entry: its kind, number, one raw flag bit and
 * two display texts, all fixed at construction and only read back.
 */
package net.dalsalix.mc.tlcp.model;

/**
 * One custom command a lock offers (layout: net.dalsalix.mc.tlcp.codec.CustomCommandDescriptorCodec).
 */
public class CustomCommandDescriptor
{
    public enum CustomCommandType
    {
        OwnerMode,
        Unauthenticated
    }

    private final CustomCommandType type;
    /**
     * The command's number as the lock lists it; unlike CustomCommand, it is not split into a
     * group id and a command id here.
     */
    private final int commandNo;
    private final boolean flag0;
    private final String title;
    private final String description;

    /**
     * @param flag0 Bit 0 of the descriptor's flag byte, passed on as is.
     */
    public CustomCommandDescriptor(CustomCommandType type, int commandNo, boolean flag0, String title, String description)
    {
        this.type = type;
        this.commandNo = commandNo;
        this.flag0 = flag0;
        this.title = title;
        this.description = description;
    }

    public CustomCommandType getType()
    {
        return type;
    }

    public int getCommandNo()
    {
        return commandNo;
    }

    public boolean isFlag0()
    {
        return flag0;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }
}
