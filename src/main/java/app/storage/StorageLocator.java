/*
 * Finds a writable secondary storage directory and remembers it as the storage path, falling back
 * to the primary external storage when none qualifies. detectExternalSdCard picks one of two
 * lookups by API level. collectSdCardDirs asks the platform for per-volume app directories.
 * scanStorageVolumes parses /proc/mounts and /system/etc/vold.fstab, keeps the paths found in
 * both, and drops writable directories whose listings look identical. Either lookup returns a map
 * keyed by nicknames, and only the "externalSdCard" entry is used. The accepted directory is
 * stored in selectedDir, which getStoragePath and isCustomDirSet read.
 */
package app.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * StorageLocator findet das Default- und das optionale Zweitkartenverzeichnis auf "exotischen" Dateisystemen. 
 */
public class StorageLocator {

    /**
     * Null means no secondary directory was accepted, so getStoragePath falls back to the default
     * path; every detectExternalSdCard call overwrites it.
     */
    private File selectedDir = null;
    
    /**
     * @param context
     * @return Map of volume nicknames to their directories
     */
    private static Map<String, File> collectSdCardDirs(Context context) {
        
        // getExternalFilesDirs returns one app-specific directory per storage volume, primary
        // first, and an entry may be null when that volume is unavailable.
        File[] externalFilesDirs = context.getExternalFilesDirs(null);
        
        Map<String, File> map = new HashMap<>(1);
        
        // Index 0 is the primary volume and is never used here, so the map holds at most one
        // entry, and only when a second volume exists and is available.
        if (externalFilesDirs != null && externalFilesDirs.length > 1 && externalFilesDirs[1] != null){
            String externalSdCard = "externalSdCard";
            map.put(externalSdCard, externalFilesDirs[1]);
        }
        
        return map;
    }
    
    /**
     * @return Map of volume nicknames to their directories
     */
    private static Map<String, File> scanStorageVolumes() {
        
        Map<String, File> volumes = new HashMap<>(10);
        List<String> mounts = new ArrayList<String>(10);
        List<String> vold = new ArrayList<String>(10);
        // The default path is put into both lists so it always survives the intersection below,
        // and both parsers skip it to avoid a duplicate.
        mounts.add("/mnt/sdcard");
        vold.add("/mnt/sdcard");
        
        try {
            File mountFile = new File("/proc/mounts");
            if (mountFile.exists()) {
                Scanner scanner = new Scanner(mountFile);
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    // Only vold-managed block devices count; the second space-separated field of
                    // such a line is taken as the mount path.
                    if (line.startsWith("/dev/block/vold/")) {
                        String[] lineElements = line.split(" ");
                        String element = lineElements[1];

                        // don't add the default mount path
                        // it's already in the list.
                        if (!element.equals("/mnt/sdcard")) {
                            mounts.add(element);
                        }
                    }
                }
                scanner.close();
            }
        } catch (Exception e) {
            // swallow - don't care
        }

        try {
            File voldFile = new File("/system/etc/vold.fstab");
            if (voldFile.exists()) {
                Scanner scanner = new Scanner(voldFile);
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    if (line.startsWith("dev_mount")) {
                        String[] lineElements = line.split(" ");
                        // The third space-separated field of a dev_mount line is taken as a path
                        // to compare against the mount list.
                        String element = lineElements[2];

                        if (element.contains(":")) {
                            // Everything from the first colon on is cut off, so "/mnt/ext:1"
                            // becomes "/mnt/ext" and can match the path read from /proc/mounts.
                            element = element.substring(0, element.indexOf(":"));
                        }

                        // don't add the default vold path
                        // it's already in the list.
                        if (!element.equals("/mnt/sdcard")) {
                            vold.add(element);
                        }
                    }
                }
                scanner.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Keeps only the mount paths that are also listed in vold.fstab; if that file is missing,
        // only the seeded default path remains.
        for (int i=0; i < mounts.size(); i++) {
            String mount = mounts.get(i);
            if (!vold.contains(mount)) {
                // The post-decrement makes the next pass re-check the element that moved into the
                // freed index.
                mounts.remove(i--);
            }
        }
        vold.clear();
        
        List<String> seenHashes = new ArrayList<String>(10);
        
        for (int i=0; i < mounts.size(); i++) {
            
            String volumePath = mounts.get(i);
            File volumeFile = new File(volumePath);
            
            // Paths that are missing, are not directories, or cannot be written are dropped before
            // any nickname is given out.
            if (volumeFile.exists() && volumeFile.isDirectory()
                    && volumeFile.canWrite()) {
                
                // The fingerprint lists the name hash and length of each top-level entry, so a
                // single file "a" of length 10 gives "[97:10, ]". Two paths showing the same
                // volume get equal fingerprints.
                File[] listFiles = volumeFile.listFiles();
                StringBuilder hashBuilder = new StringBuilder("[");
                if (listFiles != null){
                    for (final File file : listFiles) {
                        hashBuilder.append(file.getName().hashCode())
                                .append(":")
                                .append(file.length())
                                .append(", ");
                    }
                }
                hashBuilder.append("]");
                
                String hash = hashBuilder.toString();
                // Only the first path with a given fingerprint is kept. Keys follow insertion
                // count: the first is "sdCard", the second "externalSdCard", and the third
                // "sdCard_2".
                if (!seenHashes.contains(hash)) {
                    String key;
                    if (volumes.size() == 0){
                        key = "sdCard";
                    } else if (volumes.size() == 1){
                        key = "externalSdCard";
                    } else {
                        key = "sdCard_" + volumes.size();
                    }
                    
                    seenHashes.add(hash);
                    volumes.put(key, volumeFile);
                }
            }
        }
        mounts.clear();
        
        // With no writable volume the map still returns the primary storage as "sdCard", which
        // detectExternalSdCard ignores because it has no "externalSdCard" key.
        if (volumes.isEmpty()) {
            volumes.put("sdCard", Environment.getExternalStorageDirectory());
        }
        
        return volumes;
    }
    
    public String getDefaultPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public String getStoragePath() {
        
        if (selectedDir == null) {
            return getDefaultPath();
        } else {
            return selectedDir.getPath();
        }
    }

    public boolean isCustomDirSet() {
        return selectedDir != null;
    }

    /**
     * Detektiert den Pfad für "exotische" Zweitkarten. 
     * 
     * @param context Activity-Context
     */
    public void detectExternalSdCard(final Context context){
        
        Map<String, File> mountPoints;
        
        // getExternalFilesDirs exists only from KitKat on, so older releases parse the mount
        // tables instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            mountPoints = collectSdCardDirs(context);
        } else {
            mountPoints = scanStorageVolumes();
        }
        
        // The candidate is accepted only if it is a directory the app can both read and write;
        // anything else falls through to the reset below.
        if (mountPoints.containsKey("externalSdCard")){
            File externalSdCard = mountPoints.get("externalSdCard");
            if (externalSdCard != null){
                if (externalSdCard.isDirectory() && externalSdCard.canRead() && externalSdCard.canWrite()){
                    this.selectedDir = externalSdCard;
                    return;
                }
            }
        }
        
        // Clears any earlier choice, so a failed detection makes getStoragePath return the default
        // path again.
        this.selectedDir = null;
    }
}
