package com.syvavia.Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The Realm models stored as the app stores them. The tests through Group, Thread, Message,
 * Network and Commendation wait for AppManager/EventBus (issue-4), Eko/ImageUtil (issue-5) and
 * StickerManager (thread); until then the same Realm calls are made here directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RealmModelsTest {
    private final RealmConfiguration config =
            new RealmConfiguration.Builder(RuntimeEnvironment.getApplication()).name("models-test.realm").build();
    private Realm realm;

    @Before
    public void open() {
        realm = Realm.getInstance(config);
    }

    @After
    public void close() {
        realm.close();
        Realm.deleteRealm(config);
    }

    @Test
    public void jsonImportFillsTheModelsAndUpsertsByPrimaryKey() throws Exception {
        realm.beginTransaction();
        realm.createObjectFromJson(ThreadDB.class, new JSONObject(
                "{_id:'t1',gid:'g1',uid:'u1',type:'discussion',lastActivity:5,isDeleted:false,user:{_id:'u1'},isNew:true}"));
        realm.createObjectFromJson(MessageDB.class, new JSONObject(
                "{_id:'m1',tid:'t1',uid:'u1',type:'picture',data:{id:'img'},created:7,ratio:1.5,user:{_id:'u1'}}"));
        String network = "{_id:'n1',name:'%s',allow_chat:true,appNavigationItems:[{name:'%s'}],userProfileFields:[{_id:'f1',name:'Desk',type:'text'}]}";
        realm.createOrUpdateObjectFromJson(NetworkDB.class, new JSONObject(String.format(network, "Old", "home")));
        NetworkDB networkDB = realm.createOrUpdateObjectFromJson(NetworkDB.class, new JSONObject(String.format(network, "New", "people")));
        realm.createOrUpdateObjectFromJson(CommendationDB.class, new JSONObject("{_id:'c1',toUserId:'u2',message:'a'}"));
        realm.createOrUpdateObjectFromJson(CommendationDB.class, new JSONObject("{_id:'c1',toUserId:'u2',message:'b'}"));
        realm.commitTransaction();

        ThreadDB thread = realm.where(ThreadDB.class).equalTo("gid", "g1").equalTo("type", "discussion").findFirst();
        assertEquals(5, thread.getLastActivity());
        MessageDB message = realm.where(MessageDB.class).equalTo("tid", thread.get_id()).lessThan("threadSegment", 10)
                .equalTo("deleted", false).findAllSorted("created", Sort.ASCENDING).first();
        assertEquals(1.5, message.getRatio(), 0);
        assertEquals(new JSONObject("{id:'img'}").toString(), message.getData());
        assertEquals(1, realm.where(NetworkDB.class).findAll().size());
        assertEquals("New", networkDB.getName());
        assertTrue(networkDB.isAllow_chat());
        assertEquals(1, networkDB.getAppNavigationItems().size());
        assertEquals("people", networkDB.getAppNavigationItems().get(0).getName());
        assertEquals("Desk", networkDB.getUserProfileFields().get(0).getName());
        RealmResults<CommendationDB> commendations = realm.where(CommendationDB.class).findAll();
        assertEquals(1, commendations.size());
        assertEquals("b", commendations.get(0).getMessage());
    }

    @Test
    public void aCancelledTransactionLeavesNoRow() {
        realm.beginTransaction();
        Account.createAccountIfNeeded(realm);
        Account.createAccountIfNeeded(realm);
        assertEquals(1, realm.where(AccountDB.class).findAll().size());
        realm.cancelTransaction();
        assertNull(Account.getAccount(realm));
    }

    @Test
    public void aHomeListSeesAnotherThreadsCommitAndItsListenerFires() throws Exception {
        RealmResults<GroupDB> home = realm.where(GroupDB.class).beginGroup().equalTo("groupType", 1)
                .or().equalTo("groupType", 2).endGroup().notEqualTo("isArchived", true)
                .findAllSorted("lastActivity", Sort.DESCENDING);
        final int[] changes = {0};
        realm.addChangeListener(new RealmChangeListener() {
            @Override
            public void onChange() {
                changes[0]++;
            }
        });
        java.lang.Thread writer = new java.lang.Thread(new Runnable() {
            @Override
            public void run() {
                Realm background = Realm.getInstance(config);
                background.beginTransaction();
                for (String group : new String[]{"{_id:'a',groupType:1,lastActivity:1}",
                        "{_id:'b',groupType:2,lastActivity:3}", "{_id:'c',groupType:3,lastActivity:2}"}) {
                    try {
                        background.createObjectFromJson(GroupDB.class, new JSONObject(group));
                    } catch (org.json.JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
                background.commitTransaction();
                background.close();
            }
        });
        writer.start();
        writer.join(5000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, changes[0]);
        assertEquals(2, home.size());
        assertEquals("b", home.get(0).get_id());
        assertEquals("a", home.get(1).get_id());
    }
}
