/*
 * Parses the app index of a package file: the last 8 bytes give its start offset, where a
 * two-short magic check comes first, then a short app count and one record per app. Each record
 * holds a short-prefixed name, a list of int-prefixed fixed paths, and a list of skin entries
 * whose offset and length point into the skin index. Strings are built with the platform default
 * charset.
 */
package com.hp.eos.prepkg.reader;

import com.hp.eos.prepkg.reader.model.MobilityApp;
import com.hp.eos.prepkg.reader.model.MobilityAppSkin;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.List;

public class MobilityAppReader {

    public List<MobilityApp> load(File appFile) throws IOException {
        
        // This overload owns the file and closes it even when parsing throws; the RandomAccessFile
        // overload leaves the file open with its pointer past the index.
        RandomAccessFile file = new RandomAccessFile(appFile, "r");
        try {
        // the last 8 bytes hold the start offset of the app index
        file.seek(file.length() - 8);
        // Read big-endian, like every RandomAccessFile read here.
        long startIndex = file.readLong();
        file.seek(startIndex);
        
        if (!verifyMagicNumber(file)) {
            throw new IllegalArgumentException("Failed to verify the magic number for app index file.");
        }
        
        List<MobilityApp> apps = loadApps(file); 
        return apps; 
        } finally {
            file.close(); 
        }
    }
    
    public List<MobilityApp> load(RandomAccessFile file) throws IOException {
        file.seek(file.length() - 8);
        long startIndex = file.readLong();
        file.seek(startIndex);
        
        if (!verifyMagicNumber(file)) {
            throw new IllegalArgumentException("Failed to verify the magic number for app index file.");
        }
        
        List<MobilityApp> apps = loadApps(file); 
        return apps; 
    }

    private List<MobilityApp> loadApps(RandomAccessFile file) throws IOException {
        short appCount = loadAppCount(file); 
        // A zero or negative count yields null, not an empty list, so callers must handle null.
        if (appCount <= 0) {
            return null; 
        }
        
        List<MobilityApp> apps = new LinkedList<MobilityApp>(); 
        for (int i=0; i<appCount; i++) {
            MobilityApp app = loadApp(file); 
            apps.add(app); 
        }
        
        return apps; 
    }

    private MobilityApp loadApp(RandomAccessFile file) throws IOException {
        String appName = loadAppName(file); 
        List<String> fixedPaths = loadFixedPaths(file); 
        List<MobilityAppSkin> skins = new LinkedList<MobilityAppSkin>(); 
        // Each skin entry is 14 bytes: three shorts for smallest width, width and height, then the
        // int offset and int length of its file list.
        int skinCount = file.readShort(); 
        for (int i=0; i<skinCount; i++) {
            short smallWidth = file.readShort();
            short width = file.readShort();
            short height = file.readShort();
            int offset = file.readInt(); 
            int length = file.readInt(); 
            MobilityAppSkin skin = new MobilityAppSkin(smallWidth, width, height, offset, length); 
            skins.add(skin); 
        }
        
        MobilityApp app = new MobilityApp(appName, fixedPaths, skins); 
        return app; 
    }

    private List<String> loadFixedPaths(RandomAccessFile file) throws IOException {
        List<String> fixedPaths = new LinkedList<String>(); 
        short fixedPathCount = file.readShort(); 
        // Each path is an int byte length followed by that many bytes.
        for (short i=0; i<fixedPathCount; i++) {
            int length = file.readInt(); 
            byte[] nameBytes = new byte[length];  
            file.read(nameBytes);
            String fixedPath = new String(nameBytes); 
            fixedPaths.add(fixedPath); 
        }
        
        return fixedPaths; 
    }

    private String loadAppName(RandomAccessFile file) throws IOException {
        // The length is a signed short, so a name holds at most 32767 bytes.
        short nameLenght = file.readShort();
        byte[] nameBytes = new byte[nameLenght];  
        file.read(nameBytes); 
        String appName = new String(nameBytes); 
        return appName; 
    }

    private short loadAppCount(RandomAccessFile file) throws IOException {
        return file.readShort(); 
    }

    private boolean verifyMagicNumber(RandomAccessFile file) throws IOException {
        short magic1 = file.readShort(); 
        short magic2 = file.readShort(); 
        // Both shorts must match the fixed pair; the skin index checks a different first value.
        return magic1 == (short)-21570 && magic2 == (short)-17730; 
    }
    
}
