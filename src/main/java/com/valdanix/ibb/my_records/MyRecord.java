package com.valdanix.ibb.my_records;

import com.valdanix.ibb.api.MyRecordType;

import java.io.File;

/**
 * One file of a profile's my_records folder, as listed by Api.readRecordFolder and shown by
 * MyRecordsAdapter.
 */
public class MyRecord implements Record {
    /**
     * There are no setters, so a record never changes after it is built.
     */
    private String name;
    private File file;
    private MyRecordType type;

    public MyRecord(String name, File file, MyRecordType type) {
        this.name = name;
        this.file = file;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public File getFile() {
        return file;
    }

    public MyRecordType getType() {
        return type;
    }
}
