// Stand-in for Realm 0.87's io.realm.RealmConfiguration (Realm is not served). The name selects the
// in-memory store (see RealmStore); the path is where Realm would keep the file.
package io.realm;

import android.content.Context;

import java.io.File;

public class RealmConfiguration {
    private final File realmFolder;
    private final String realmFileName;
    private final byte[] key;

    private RealmConfiguration(Builder builder) {
        this.realmFolder = builder.folder;
        this.realmFileName = builder.fileName;
        this.key = builder.key;
    }

    /** The configuration of a copy written to another file (Realm.writeEncryptedCopyTo). */
    RealmConfiguration(File file, byte[] key) {
        this.realmFolder = file.getParentFile();
        this.realmFileName = file.getName();
        this.key = key;
    }

    public String getPath() {
        return new File(realmFolder, realmFileName).getAbsolutePath();
    }

    public byte[] getEncryptionKey() {
        return key;
    }

    String getRealmFileName() {
        return realmFileName;
    }

    public static class Builder {
        private final File folder;
        private String fileName = Realm.DEFAULT_REALM_NAME;
        private byte[] key;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("A non-null Context must be provided");
            }
            this.folder = context.getFilesDir();
        }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            this.fileName = filename;
            return this;
        }

        public Builder encryptionKey(byte[] key) {
            this.key = key;
            return this;
        }

        /** Nothing is ever migrated: the schema is the model classes themselves. */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
