package ru.pelraro.verify.core.device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * An installation id kept in a file: written once, read back on later runs.
 */
public class IdHelper {

    public boolean hasId(File file) {
        return file.exists() && file.length() > 0;
    }

    /** Reads the id from the file, writing a new random one first if there is none. */
    public synchronized String getId(File file) throws IOException {
        if (!hasId(file)) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[(int) in.length()];
            in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
