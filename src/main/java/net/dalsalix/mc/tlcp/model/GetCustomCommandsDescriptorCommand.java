/*
 * A request with no payload, plus the typed holder for the lock's reply, which pairs a serial
 * number for the command list with the decoded descriptors.
 */
package net.dalsalix.mc.tlcp.model;

import java.util.List;

/**
 * Asks the lock for the custom commands it offers.
 */
public class GetCustomCommandsDescriptorCommand extends Command
{
    public GetCustomCommandsDescriptorCommand(Integer requestId)
    {
        super(requestId);
    }

    /**
     * Extra data of the answer (response type 6).
     */
    public static class ResponseData
    {
        /**
         * Stored as given; nothing here compares it with an earlier serial.
         */
        private final int commandsSerial;
        /**
         * Kept by reference as passed in, not copied.
         */
        private final List<CustomCommandDescriptor> commands;

        public ResponseData(int commandsSerial, List<CustomCommandDescriptor> commands)
        {
            this.commandsSerial = commandsSerial;
            this.commands = commands;
        }

        public int getCommandsSerial()
        {
            return commandsSerial;
        }

        public List<CustomCommandDescriptor> getCommands()
        {
            return commands;
        }
    }
}
