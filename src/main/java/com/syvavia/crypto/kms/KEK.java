/*
 * Realm-persisted record of a key encryption key: its creation time in milliseconds is the primary
 * key, and the key itself is stored encrypted under the master key and Base64-encoded.
 */
package com.syvavia.crypto.kms;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class KEK extends RealmObject {
  @PrimaryKey private long created;
  private String encryptedKey;

  public long getCreated() {
    return created;
  }

  public void setCreated(long created) {
    this.created = created;
  }

  public String getEncryptedKey() {
    return encryptedKey;
  }

  public void setEncryptedKey(String encryptedKey) {
    this.encryptedKey = encryptedKey;
  }
}
