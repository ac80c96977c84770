/*
 * Keeps a fixed-size store's directory in memory: 104 file slots at fixed byte offsets, a status
 * byte per slot, and an AES key. readFromBuffer parses a saved image into the slot list and a
 * name-to-slot map. When the image is invalid or unreadable it falls back to initTable, which
 * gives empty slots and a newly generated key. toByteArray writes the same fields in the same
 * order and pads the result to whole 256-byte pages. readFromBuffer must run before the other
 * methods, because only it, directly or through initTable, creates the erased-page table.
 */
package com.elrevia.software.filesystem;

import android.util.Log;

import com.elrevia.software.algorithm.Cipher.AESCipher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

public final class FileDescriptionTable {
    //BEGIN DEFINES
    public final static int BLOCKS = 16;
    /**
     * Sizes nest: 256-byte pages times 16 give 4096-byte sectors, times 16 give 65536-byte blocks,
     * and 16 blocks give TOTAL_SIZE of 1048576.
     */
    public final static int BLOCK_SIZE = 65536;
    public final static int DEVICE_ID_1_OFFSET = 925696;
    public final static int DEVICE_ID_2_OFFSET = 991232;
    /**
     * File slots start after the first block. 104 slots of 8192 bytes end at 65536 + 104 × 8192 =
     * 917504, which is exactly SERIAL_NO_1_OFFSET.
     */
    public final static int FILE_CONTENT_OFFSET = 65536;
    public final static int FILE_DESCRIPTOR_OCCUPY_SPACE_IN_BYTES = 8192;
    public final static int FILE_OCCUPY_SPACE_IN_BYTES = 8192;
    public final static int MAGIC_NUMBER1 = 0x11227788;
    public final static int MAGIC_NUMBER2 = 0x88772211;
    public final static int MaxFileCount = 104;
    public final static int MaxFileNameLength = 16;
    public final static int PAGES_PER_SECTOR = 16;
    public final static int PAGE_SIZE = 256;
    public final static int SECTORS_PER_BLOCK = 16;
    public final static int SECTOR_SIZE = 4096;
    public final static int SERIAL_NO_1_OFFSET = 917504;
    public final static int SERIAL_NO_2_OFFSET = 983040;
    public final static int TOTAL_SIZE = 1048576;
    //END DEFINES

    private List<FileDescriptor> _fileDescriptorTable = new ArrayList<FileDescriptor>(FileDescriptionTable.MaxFileCount);
    /**
     * The map holds names of valid entries read back plus names handed out by getFileDescriptor.
     * The list holds slots in index order.
     */
    private Map<String, FileDescriptor> _map = new HashMap<String, FileDescriptor>();
    private ErasedPageTable _erasedPageTable;
    public Key _key;

    /**
     * Resets to 104 empty slots, an empty map, a new AES key and a zeroed erased table. Errors
     * from key generation are only logged.
     */
    private void initTable() {
        _fileDescriptorTable.clear();
        _map.clear();
        for (int i = 0; i < FileDescriptionTable.MaxFileCount; ++i) {
            _fileDescriptorTable.add(new FileDescriptor(i));
        }
        try {
            _key = (Key) (new AESCipher().generateKey(null));//初始化文件密钥
            //初始化擦除表
            _erasedPageTable = new ErasedPageTable();
        } catch (Exception e) {
            Log.i("debuglog", e.getMessage(), e);
        }
    }

    public boolean isValid() {
        return _erasedPageTable.isValidTable();
    }

    public void addErasedPage(int page) {
        _erasedPageTable.addErasedPageNumber(page);
    }

    public int getErasedPage() {
        return _erasedPageTable.getErasedPageNumber();
    }

    /**
     * Returns null if serialisation throws, because the exception is only logged.
     */
    public byte[] toByteArray() {

        byte[] fileDescriptionTableAlignPageSize = null;
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectStream = new ObjectOutputStream(outputStream);
            //首先写入擦除表
            _erasedPageTable.serialize(objectStream);
            //其次写入文件描述项
            for (FileDescriptor f : _fileDescriptorTable) {
                // Each entry holds a magic, the size, a 16-byte name and a second magic, with no
                // index or offset. An entry's position in the list gives both.
                objectStream.writeInt(f._magic1);
                objectStream.writeInt(f._fileSize);
                // Pads the descriptor's own name field, so names in memory carry trailing spaces
                // after a save. readFromBuffer and getFileDescriptor trim them.
                while (f._filename.length() < MaxFileNameLength) { //文件名填充,使其长度为16
                    f._filename = f._filename + " ";
                }
                // getBytes uses the platform charset, and copyOf keeps at most 16 bytes, so a name
                // whose encoding is longer loses its tail.
                byte[] filenameByteArray = Arrays.copyOf(f._filename.getBytes(), MaxFileNameLength);
                objectStream.write(filenameByteArray, 0, filenameByteArray.length);
                objectStream.writeInt(f._magic2);
            }
            //写密钥
            byte[] encodedKey = _key.getEncoded();
            objectStream.writeInt(encodedKey.length);
            objectStream.write(encodedKey);

            objectStream.flush();
            byte[] fileDescriptionTable = outputStream.toByteArray();

            //调整大小，使其即能保存文件信息,又起始于页边界上
            int tableSizeAlignPageSize = fileDescriptionTable.length;
            // Rounds up to a page multiple. For 3000 bytes, 3000 % 256 = 184 is left over, so 72
            // zero bytes are added to reach 3072.
            if (tableSizeAlignPageSize % PAGE_SIZE > 0) {
                tableSizeAlignPageSize += (PAGE_SIZE - tableSizeAlignPageSize % PAGE_SIZE);
            }
            fileDescriptionTableAlignPageSize = new byte[tableSizeAlignPageSize];
            System.arraycopy(fileDescriptionTable, 0, fileDescriptionTableAlignPageSize, 0, fileDescriptionTable.length);

        } catch (Exception e) {
            Log.i("debuglog", e.getMessage(), e);
        }
        return fileDescriptionTableAlignPageSize;
    }

    public void readFromBuffer(byte[] fileDescriptionBlock, int skipBytes) {
        try {
            // The stream stops at the array's end, so with skipBytes = 256 it reads from byte 256
            // through the last byte.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(fileDescriptionBlock, skipBytes, fileDescriptionBlock.length);
            ObjectInputStream objectStream = new ObjectInputStream(inputStream);

            //首先读取擦除表
            _erasedPageTable = new ErasedPageTable(objectStream);
            // If the magic numbers or version don't match, the whole image is discarded and the
            // table starts fresh.
            if (!_erasedPageTable.isValidTable()) {
                initTable();
                return;
            }
            //其次读取文件描述项
            for (int i = 0; i < FileDescriptionTable.MaxFileCount; ++i) {
                FileDescriptor f = new FileDescriptor(i);
                f._magic1 = objectStream.readInt();
                f._fileSize = objectStream.readInt();
                byte[] filenameByteArray = new byte[MaxFileNameLength];
                objectStream.readFully(filenameByteArray);
                f._magic2 = objectStream.readInt();
                // A slot without both magics stays in the list as a free slot, with an empty name
                // and no map entry.
                if (f._magic1 == MAGIC_NUMBER1 && f._magic2 == MAGIC_NUMBER2) {
                    f._filename = (new String(filenameByteArray)).trim();
                    _map.put(f._filename, f);
                }
                _fileDescriptorTable.add(f);
            }
            //最后读取密钥
            int encodedKeyLength = objectStream.readInt();
            // Rejects a negative length, or one longer than the bytes after skipBytes, before
            // allocating.
            if (encodedKeyLength < 0 || encodedKeyLength > fileDescriptionBlock.length - skipBytes) {
                throw new IllegalArgumentException("invalid key length: " + encodedKeyLength);
            }
            byte[] encodedKey = new byte[encodedKeyLength];
            objectStream.readFully(encodedKey);
            objectStream.close();

            _key = new SecretKeySpec(encodedKey, "AES");

        } catch (Exception e) {
            Log.i("debuglog", e.getMessage(), e);
            // Any read failure, including a buffer that is too short, rebuilds an empty table with
            // a new key.
            initTable();
        }
    }

    /**
     * A name handed out by getFileDescriptor counts as absent until its slot carries both magic
     * numbers.
     */
    public boolean exists(String filename) {
        if (_map.containsKey(filename)) {
            FileDescriptor f = _map.get(filename);
            return (f._magic1 == FileDescriptionTable.MAGIC_NUMBER1 && f._magic2 == FileDescriptionTable.MAGIC_NUMBER2);
        }
        return false;
    }

    /**
     * Returns the mapped slot, or claims the first slot lacking both magic numbers for a new name.
     * Returns null when the map already has 104 names or no slot is free. Claiming sets neither
     * magic, so until they are set, a second new name is given the same slot.
     */
    public FileDescriptor getFileDescriptor(String filename) {
        if (_map.containsKey(filename)) {
            return _map.get(filename);
        } else if (_map.size() < FileDescriptionTable.MaxFileCount) {//获取一个空闲项
            Iterator<FileDescriptor> iterator = _fileDescriptorTable.iterator();
            while (iterator.hasNext()) {
                FileDescriptor f = iterator.next();
                if (f._magic1 == FileDescriptionTable.MAGIC_NUMBER1 && f._magic2 == FileDescriptionTable.MAGIC_NUMBER2) {
                    continue;
                }
                // Keyed by the name asked for; the slot may still carry a deleted file's name.
                _map.remove(f._filename.trim());
                _map.put(filename, f);
                return f;
            }
        }
        return null;
    }

    /**
     * Returns null for -1, the value getErasedPage gives when nothing is marked, and for indexes
     * past the end of the list.
     */
    public FileDescriptor getByIndex(int index) {
        return index != -1 && _fileDescriptorTable.size() > index ? _fileDescriptorTable.get(index) : null;
    }

    /**
     * A slot is in use only while _magic1 equals MAGIC_NUMBER1 and _magic2 equals MAGIC_NUMBER2.
     */
    public class FileDescriptor {
        public int _index;
        public String _filename = "";
        public int _offset;
        public int _fileSize;
        public int _magic1;
        public int _magic2;

        public FileDescriptor(int index) {
            _index = index;
            // The offset comes from the index: slot 3 starts at 65536 + 3 × 8192 = 90112.
            _offset = FileDescriptionTable.FILE_CONTENT_OFFSET + index * FileDescriptionTable.FILE_OCCUPY_SPACE_IN_BYTES;
        }
    }

    /**
     * Holds one status byte per file slot, bracketed by two magic numbers and a version. A byte
     * equal to ERASED_STATUS marks its slot, and no method here clears a mark.
     */
    public static class ErasedPageTable {
        //BEGIN DEFINES
        public final static int PAGE_TABLE_MAGIC_NUMBER1 = 0x78787878;
        public final static int PAGE_TABLE_MAGIC_NUMBER2 = 0x87878787;
        public static final int ERASED_STATUS = 0x73;
        public final static int TABLE_VERSION = 0x01;
        //END DEFINES

        public int _magic1;
        public int _version;
        public byte[] _sectorStatus = new byte[FileDescriptionTable.MaxFileCount];
        public int _magic2;

        /**
         * The fields stay zero, so isValid() reports false after initTable. serialize still writes
         * the expected constants, so the saved image reads back as valid.
         */
        public ErasedPageTable() {
        }

        /**
         * On a read error the fields fall back to valid defaults with every slot unmarked, so this
         * error alone does not trigger initTable.
         */
        public ErasedPageTable(ObjectInputStream in) {
            try {
                _magic1 = in.readInt();
                _version = in.readInt();
                in.readFully(_sectorStatus);
                _magic2 = in.readInt();
            } catch (Exception e) {
                Log.i("debuglog", e.getMessage(), e);
                //初始化为默认值
                _magic1 = ErasedPageTable.PAGE_TABLE_MAGIC_NUMBER1;
                _magic2 = ErasedPageTable.PAGE_TABLE_MAGIC_NUMBER2;
                _version = ErasedPageTable.TABLE_VERSION;
                Arrays.fill(_sectorStatus, (byte) 0x00);
            }
        }

        /**
         * Writes the constants, not the fields, for both magics and the version.
         */
        public void serialize(ObjectOutputStream out) throws Exception {
            out.writeInt(ErasedPageTable.PAGE_TABLE_MAGIC_NUMBER1);
            out.writeInt(ErasedPageTable.TABLE_VERSION);
            out.write(_sectorStatus);
            out.writeInt(ErasedPageTable.PAGE_TABLE_MAGIC_NUMBER2);
        }

        public boolean isValidTable() {
            return (_magic1 == ErasedPageTable.PAGE_TABLE_MAGIC_NUMBER1 && _magic2 == ErasedPageTable.PAGE_TABLE_MAGIC_NUMBER2 && _version == ErasedPageTable.TABLE_VERSION);
        }

        /**
         * Returns the lowest marked slot index, or -1 when no slot is marked.
         */
        public int getErasedPageNumber() {
            for (int i = 0; i < _sectorStatus.length; ++i) {
                if (_sectorStatus[i] == ErasedPageTable.ERASED_STATUS) {
                    return i;
                }
            }
            return -1;
        }

        public void addErasedPageNumber(int page) {
            // page must be between 0 and 103; any other value throws
            // ArrayIndexOutOfBoundsException.
            _sectorStatus[page] = ErasedPageTable.ERASED_STATUS;
        }
    }
}
