/*
 * Stand-in data: the settings that the stand-in backend and the stand-in lock share (users and the tokens the
 * backend accepts, locks with the key each holds, grants, firmware), read from stubs/standins/settings.json or from a
 * file a test or the example gives. Not part of the library.
 */
package standin;

import com.google.gson.Gson;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class StandInSettings {

    public static final String DEFAULT_FILE = "stubs/standins/settings.json";

    public List<User> users = new ArrayList<>();
    public List<Lock> locks = new ArrayList<>();
    public List<Grant> grants = new ArrayList<>();
    public List<Firmware> firmwares = new ArrayList<>();

    /** A backend user. */
    public static class User {
        public String id;
        public String identifier;
        /** The access tokens the backend accepts for this user. */
        public List<Token> tokens = new ArrayList<>();

        /** An access token; expires is ISO-8601 (e.g. "2099-01-01T00:00:00.000Z"), null for never. */
        public static class Token {
            public String token;
            public String expires;
        }
    }

    /**
     * A lock: what its public state reports and the key it holds.
     * Byte fields are standard Base64, times ISO-8601. The stand-in lock (StandInLock) keeps its
     * state here: commands change lockMode, bound, clockOffsetMs, fwVersionInt and pushRecords.
     */
    public static class Lock {
        /** The id in the lock's public state, as the library names the lock (Base64 of PublicState.getId()). */
        public String physicalLockId;
        public String bluetoothAddress;
        public int protocolVersion = 32;
        /** 0 normal, 1 admin (owner) mode. */
        public int lockMode;
        public boolean bound = true;
        /** The lock's clock minus the real time, in ms. */
        public long clockOffsetMs;
        public Integer manufacturerId;
        public String fwType;
        public long fwVersionInt;
        public String modelName;
        public long rclSerialNumber;
        /** The key the backend issues for this lock: its key ref (3 x {u16 len, bytes, 4 bytes}) and 16-byte AES key. */
        public String keyRef;
        public String key;
        /** When the key may be used, by the lock's clock; null for no limit. */
        public String validFrom;
        public String validBefore;
        /** False: a trigger answers LockNotFullyAssembled. */
        public boolean assembled = true;
        public boolean jammed;
        /** Trigger and custom commands answer AsyncResponse first; the result comes with GetAsyncResponse. */
        public boolean asyncResponses;
        /** Completed push records waiting for GetPushRecords, each one serialized TLCP record. */
        public List<String> pushRecords = new ArrayList<>();
        public int customCommandsSerial;
        public List<CustomCommand> customCommands = new ArrayList<>();
        public List<Group> groups = new ArrayList<>();

        /** A custom command the lock offers: type "OwnerMode" or "Unauthenticated". */
        public static class CustomCommand {
            public String type;
            public int commandNo;
            public String title;
            public String description;
        }

        /** A group the lock knows (GetGroupInfos). */
        public static class Group {
            public String id;
            public long rclSerialNo;
            public int membershipSequenceNo;
        }
    }

    /** A grant of a user on a lock. */
    public static class Grant {
        public String id;
        public String userId;
        /** The lock's physical lock id, standard Base64, as in the lock's settings. */
        public String physicalLockId;
        public String boundLockId;
        public String lockTitle;
        public String ownerId;
        public String ownerName;
        /** ISO-8601; null for open-ended. */
        public String validFrom;
        public String validBefore;
    }

    /** A firmware package the backend serves. */
    public static class Firmware {
        public String id;
        public Integer manufacturerId;
        public String fwType;
        public int versionCode;
        public String versionName;
        public int compatibleFromVersion;
        public int chunkSize;
        /** The package file: descriptor and image, standard Base64. */
        public String fileDescriptor;
        public String data;
    }

    public static StandInSettings load(String file) throws IOException {
        try (Reader reader = new FileReader(file)) {
            return new Gson().fromJson(reader, StandInSettings.class);
        }
    }

    public static StandInSettings load() throws IOException {
        return load(DEFAULT_FILE);
    }
}
