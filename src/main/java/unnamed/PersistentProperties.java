/*
 * Properties loaded from a file at construction when the file exists, otherwise starting empty.
 * Changes stay in memory until save() rewrites the whole file at the same absolute path, with an
 * empty comment header.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

class PersistentProperties extends Properties {
    private final String path;

    public PersistentProperties(File file) throws IOException {
        path = file.getAbsolutePath();
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(file)) {
                load(fis);
            }
        }
    }

    public void save() throws IOException {
        try (FileOutputStream fos = new FileOutputStream(path)) {
            store(fos, "");
        }
    }
}
