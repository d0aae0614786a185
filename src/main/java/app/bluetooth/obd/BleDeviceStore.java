/*
 * Maps a BLE adapter address to the GATT service and characteristic UUIDs used to reach it. It
 * does this either by address prefix or by parsing a record saved in the default shared
 * preferences. Both paths produce a StoredDevice, or null when the prefix is unknown or nothing
 * was saved.
 */
package app.bluetooth.obd;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.UUID;

public class BleDeviceStore {
    static final UUID uuid2000Service = new UUID(2618528418700103555l, -1782032031871805695l);
    static final UUID uuid2000Char = new UUID(2618528418700103555l, -1782032031871805693l);

    static final UUID uuid3000Service = new UUID(7292228518481826274l, -7018288272672775936l);
    static final UUID uuid3000Char = new UUID(7292228518481826274l, -7018288272672775934l);

    static final UUID uuidM28Service = new UUID(-1982568827524657605l, -7485055404095916619l);
    static final UUID uuidM28Char = new UUID(2358049263773699348l, -9217565534790372617l);

    /**
     * Only the prefixes "3000" and "2000" are recognised; any other address returns null.
     */
    public static StoredDevice forAddress(String address) {
        if(address.startsWith("3000")) {
            return new StoredDevice(address, uuid3000Service, uuid3000Char);
        }
        if(address.startsWith("2000")) {
            return new StoredDevice(address, uuid2000Service, uuid2000Char);
        }
        return null;
    }

    public static class StoredDevice {
        final String address;

        final UUID serviceUuid;
        final UUID readUuid;
        final UUID writeUuid;

        /**
         * Devices built this way have no write UUID.
         */
        public StoredDevice(String address, UUID serviceUuid, UUID readUuid) {
            this.address = address;
            this.serviceUuid = serviceUuid;
            this.readUuid = readUuid;
            writeUuid = null;
        }

        // format: address;flag;service uuid;read uuid;write uuid or NULL
        public StoredDevice(String data) {
            // Fewer or more than five fields throws IllegalStateException, and a malformed UUID
            // throws from UUID.fromString. The literal NULL in the last field leaves writeUuid
            // null.
            String[] fields = data.split(";");
            if(fields.length != 5) {
                throw new IllegalStateException();
            }
            address = fields[0];

            fields[1].contentEquals("S");

            serviceUuid = UUID.fromString(fields[2]);
            readUuid = UUID.fromString(fields[3]);
            writeUuid = fields[4].contentEquals("NULL") ? null : UUID.fromString(fields[4]);
        }
    }

    public static StoredDevice loadLastDevice(Context context) {
        // Null means no record was saved; a malformed record throws from the parsing constructor
        // instead.
        String data = PreferenceManager.getDefaultSharedPreferences(context).getString("lastELMBLEDevice", null);
        if(data == null) {
            return null;
        }
        return new StoredDevice(data);
    }
}
