/*
 * Saves and loads a repository's StorageEntity as UTF-8 JSON, in a file named after the client
 * identifier inside the given directory. writeBackup serializes to a ".tmp" file beside it and
 * renames it into place; readBackup parses it back and rejects a document lacking treatments or
 * session info. Both methods are synchronized on the instance so they don't interleave on one
 * object. Dates go through an adapter that stores epoch milliseconds.
 */
package com.amazon.weblab.mobile.repository;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Date;

/**
 * Keeps the backup of a repository as a JSON file in the client's directory. The file is written
 * beside and then renamed over the old one, so a failed write leaves the previous backup.
 */
class FileStorage implements IStorage {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String FILE_SUFFIX = ".weblabs.json";

    private final File mFile;
    private final Gson mGson;

    FileStorage(String directory, String clientIdentifier) {
        if (directory == null || directory.isEmpty()) {
            throw new IllegalArgumentException("directory can't be null nor empty");
        }
        if (clientIdentifier == null || clientIdentifier.isEmpty()) {
            throw new IllegalArgumentException("clientIdentifier can't be null nor empty");
        }
        // For directory "/data/w" and client "app" the file is /data/w/app.weblabs.json. The
        // constructor touches nothing on disk.
        mFile = new File(directory, clientIdentifier + FILE_SUFFIX);
        mGson = new GsonBuilder().registerTypeAdapter(Date.class, new DateAdapter()).create();
    }

    @Override
    public boolean hasBackup() {
        // This is true only for an existing regular file; a directory with that name counts as no
        // backup.
        return mFile.isFile();
    }

    @Override
    public synchronized void writeBackup(StorageEntity entity) throws IOException {
        File parent = mFile.getParentFile();
        // The directory is created on the first write, since construction does not create it.
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Can't create " + parent);
        }
        File temp = new File(parent, mFile.getName() + ".tmp");
        Writer writer = new OutputStreamWriter(new FileOutputStream(temp), UTF_8);
        try {
            mGson.toJson(entity, writer);
        } finally {
            // The writer is closed before the rename so all bytes reach the temp file. If toJson
            // throws, the temp file stays behind and the old backup is untouched.
            writer.close();
        }
        if (!temp.renameTo(mFile)) {
            throw new IOException("Can't replace " + mFile);
        }
    }

    @Override
    public synchronized StorageEntity readBackup() throws IOException {
        // With no backup file, the FileInputStream constructor throws FileNotFoundException;
        // callers can check hasBackup first.
        Reader reader = new InputStreamReader(new FileInputStream(mFile), UTF_8);
        try {
            StorageEntity entity = mGson.fromJson(reader, StorageEntity.class);
            // Gson returns null for an empty file, and a field absent from the JSON stays null.
            // Either case is reported as an IOException, like any other bad backup.
            if (entity == null || entity.getTreatments() == null || entity.getSessionInfo() == null) {
                throw new IOException("Incomplete backup " + mFile);
            }
            return entity;
        } catch (JsonParseException e) {
            // Gson parse errors are unchecked; wrapping them keeps IOException the only failure
            // readBackup throws for a bad file.
            throw new IOException("Unreadable backup " + mFile, e);
        } finally {
            reader.close();
        }
    }

    /** Dates are kept as milliseconds. */
    private static class DateAdapter extends TypeAdapter<Date> {
        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value.getTime());
            }
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            // A JSON null must be consumed with nextNull after peeking, because nextLong would
            // throw on it.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // For example, 0 reads back as the epoch and 1000 as one second after it.
            return new Date(in.nextLong());
        }
    }
}
