/*
 * Realm-persisted account record holding the signed-in user, that user's network, and two user
 * lists for contacts and network contacts. The accessors plainly read and write the managed
 * fields, so calling a setter on a managed object needs a Realm write transaction.
 */
package com.syvavia.Models;

import io.realm.RealmList;
import io.realm.RealmObject;

public class AccountDB extends RealmObject {

    private RealmList<UserDB> contacts;
    private RealmList<UserDB> networkContacts;
    private UserDB user;
    private NetworkDB network;

    public RealmList<UserDB> getContacts() {
        return this.contacts;
    }

    public void setContacts(RealmList<UserDB> contacts) {
        this.contacts = contacts;
    }

    public RealmList<UserDB> getNetworkContacts() {
        return this.networkContacts;
    }

    public void setNetworkContacts(RealmList<UserDB> networkContacts) {
        this.networkContacts = networkContacts;
    }

    public UserDB getUser() {
        return this.user;
    }

    public void setUser(UserDB user) {
        this.user = user;
    }

    public NetworkDB getNetwork() {
        return network;
    }

    public void setNetwork(NetworkDB network) {
        this.network = network;
    }

}
