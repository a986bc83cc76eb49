/*
 * Reads skin file lists from the skin index, whose offset is the long stored 16 bytes from the end
 * of the package, just before the app index offset. The constructor leaves the pointer right after
 * the magic check, where the string pool begins. The pool is read lazily on the first load, so
 * that first load must come before anything else moves the shared file pointer.
 */
package com.hp.eos.prepkg.reader;

import com.hp.eos.prepkg.reader.model.MobilityAppFile;
import com.hp.eos.prepkg.reader.model.MobilityAppSkin;

import java.io.IOException;
import java.io.RandomAccessFile;

public class MobilityAppSkinReader {

    private RandomAccessFile skinIndexFile;
    /**
     * Null until the first load; afterwards reused for every skin.
     */
    private String[] constPool = null;

    public MobilityAppSkinReader(RandomAccessFile skinIndexFile) throws IOException {
        this.skinIndexFile = skinIndexFile;
        this.skinIndexFile.seek(this.skinIndexFile.length()-16);  
        long offset = this.skinIndexFile.readLong(); 
        this.skinIndexFile.seek(offset);  
        if (!verifyMagicNumber(skinIndexFile)) {
            throw new IllegalArgumentException("Failed to verify the magic number for skin index file."); 
        }
    }

    private boolean verifyMagicNumber(RandomAccessFile file) throws IOException {
        return file.readShort()==(short)-21574 && file.readShort()==(short)-17730;
    }
    
    public void load(MobilityAppSkin skin) throws IOException {
        initConstPool();
        loadFiles(skin);  
    }
    
    private void loadFiles(MobilityAppSkin skin) throws IOException {
        int offset = skin.getOffset();
        int length = skin.getLength(); 
        skinIndexFile.seek(offset);
        // Entries are 13 bytes each (int path index, int offset, int length, flag byte), so a
        // length of 26 yields two files.
        while (skinIndexFile.getFilePointer() < (long) offset + length) {
            int pathIndex = skinIndexFile.readInt();  // the index map to the path
            // The index selects a path from the string pool filled by initConstPool.
            String path = constPool[pathIndex]; 
            int fileOffset = skinIndexFile.readInt(); 
            int fileLength = skinIndexFile.readInt(); 
            byte isInFixedPath = skinIndexFile.readByte(); 
            skin.addFile(new MobilityAppFile(path, fileOffset, fileLength, isInFixedPath)); 
        }
    }

    private void initConstPool() throws IOException {
        if (constPool == null) {
            int count = skinIndexFile.readInt(); 
            constPool = new String[count]; 
            for (int i=0; i<count; i++) {
                int length = skinIndexFile.readInt(); 
                byte[] bytes = new byte[length]; 
                skinIndexFile.read(bytes); 
                constPool[i] = new String(bytes); 
            }
        }
    }
    
}
