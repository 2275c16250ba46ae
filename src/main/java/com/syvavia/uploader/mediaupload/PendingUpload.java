/*
 * Tracks media uploads as UploadMediaDB records in Realm, each moved through the string states
 * below and looked up by its _id field. Records are created with a given state (empty by default),
 * then marked ready to upload, uploading, or ready to sync with a message id. checkUploadQueue
 * starts a multipart upload for each ready video and marks it uploading. setMediaState then
 * settles ready-to-sync records against the sync state of their message. Each static method opens
 * its own Realm instance and closes it before returning, so calls share no setup.
 */
package com.syvavia.uploader.mediaupload;

import android.content.Context;
import android.util.Log;

import com.alexbbb.uploadservice.MultipartUploadRequest;
import com.alexbbb.uploadservice.UploadNotificationConfig;
import com.syvavia.App.AppManager;
import com.syvavia.App.CustomNetworkValues;
import com.syvavia.App.RealmLogger;
import com.syvavia.Models.Message;
import com.syvavia.Models.MessageDB;
import com.syvavia.Models.ThreadDB;
import com.syvavia.Models.UploadMediaDB;
import com.syvavia.eko.R;

import io.realm.Realm;
import io.realm.RealmResults;

import timber.log.Timber;

public class PendingUpload {

    /**
     * These strings are stored in each record's state field and matched by the queries below.
     */
    public static final String STATE_READY_UPLOAD = "ready_upload";
    public static final String STATE_UPLOADING = "uploading";
    public static final String STATE_DONE = "done";
    public static final String STATE_FAIL = "fail";
    public static final String STATE_READY_SYNC = "ready_sync";

    public static void createUploadMediaDB(final String _id,
                                           double ratio,
                                           final String type,
                                           final String path,
                                           final String state){

        // Stores empty data.
        createUploadMediaDB(_id,"",ratio,type,path,state);
    }

    public static void createUploadMediaDB(final String _id,
                                           double ratio,
                                           final String type,
                                           final String path){

        // Stores empty data and an empty state, so the record matches none of the state queries
        // here until one of the state setters runs.
        createUploadMediaDB(_id,"",ratio,type,path,"");
    }

    public static void createUploadMediaDB(final String _id,
                                           final String data,
                                           double ratio,
                                           final String type,
                                           final String path,
                                           final String state){


        Realm tempRealm = RealmLogger.getRealmInstance();

        tempRealm.beginTransaction();

        // A new record is created on every call with no check for an existing _id, and the setters
        // below update only whichever record findFirst returns.
        UploadMediaDB uploadMediaDB = tempRealm.createObject(UploadMediaDB.class);
        uploadMediaDB.set_id(_id);
        uploadMediaDB.setData(data);
        uploadMediaDB.setPath(path);
        // Creation time uses the server-adjusted clock, not the device clock.
        uploadMediaDB.setCreated(AppManager.getInstance().getServerAdjustedCurrentTime());
        uploadMediaDB.setType(type);
        uploadMediaDB.setRatio(ratio);
        uploadMediaDB.setState(state);

        tempRealm.commitTransaction();
        RealmLogger.closeRealm(tempRealm);
    }


    /**
     * Stores the message id and data with the state, so that setMediaState can later find the
     * message for this record.
     */
    public static void setStateReadySync(final String _id,final String data,final String mid) {
        Timber.d("setStateReadySync");
        Realm tempRealm = RealmLogger.getRealmInstance();
        tempRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                UploadMediaDB uploadMediaDB = realm.where(UploadMediaDB.class).equalTo("_id", _id).findFirst();
                // An unknown _id is ignored and the transaction commits with no change.
                if (uploadMediaDB != null) {
                    uploadMediaDB.setMid(mid);
                    uploadMediaDB.setData(data);
                    uploadMediaDB.setState(STATE_READY_SYNC);
                }
            }
        });
        RealmLogger.closeRealm(tempRealm);
    }

    /**
     * Marks the record with this _id as uploading; an unknown _id changes nothing.
     */
    public static void setStateUploading(final String _id) {
        Timber.d("setStateUploading");
        Realm tempRealm = RealmLogger.getRealmInstance();
        tempRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                UploadMediaDB uploadMediaDB = realm.where(UploadMediaDB.class)
                        .equalTo("_id", _id).findFirst();
                if (uploadMediaDB != null) {
                    uploadMediaDB.setState(STATE_UPLOADING);
                }
            }
        });
        RealmLogger.closeRealm(tempRealm);
    }

    /**
     * Puts the record with this _id back to ready_upload, so the next checkUploadQueue call picks
     * it up; an unknown _id changes nothing.
     */
    public static void setStateReadyUpload(final String _id) {
        Timber.d("setStateReadyUpload");
        Realm tempRealm = RealmLogger.getRealmInstance();
        tempRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                UploadMediaDB uploadMediaDB = realm.where(UploadMediaDB.class)
                        .equalTo("_id", _id).findFirst();
                if (uploadMediaDB != null) {
                    uploadMediaDB.setState(STATE_READY_UPLOAD);
                }
            }
        });
        RealmLogger.closeRealm(tempRealm);
    }

    public static void checkUploadQueue(final Context context) {
        Realm tempRealm = RealmLogger.getRealmInstance();
        tempRealm.executeTransaction(new Realm.Transaction() {
            public void execute(Realm realm) {

                String uploadID, fileToUpload;
                // Only video records are queued; other types in ready_upload are left alone.
                RealmResults<UploadMediaDB> realmResults = realm.where(UploadMediaDB.class)
                        .equalTo("state", PendingUpload.STATE_READY_UPLOAD)
                        .equalTo("type","video").findAll();
                if (realmResults.size() > 0) {
                    Timber.d("count item on ready upload %s , %s",realmResults.size(),realmResults);
                    // From the end, since a record whose state changes leaves these live results.
                    for (int i = realmResults.size() - 1; i >= 0; i--) {
                        UploadMediaDB uploadMediaDB = realmResults.get(i);
                        uploadID = uploadMediaDB.get_id();
                        fileToUpload = uploadMediaDB.getPath();
                        try {
                            // The record's _id is passed as the upload id, and its stored path as
                            // the file sent in the "file" part.
                            new MultipartUploadRequest(context,
                                    uploadID,
                                    CustomNetworkValues.httpHost("https://media-h1.example") + "/file/upload-video")
                                    .addFileToUpload(fileToUpload, "file")
                                    .setNotificationConfig(new UploadNotificationConfig()
                                            .setTitle(context.getString(R.string.uploading))
                                            .setAutoClearOnSuccess(true)
                                            .setRingToneEnabled(false))
                                    .startUpload();

                            // Reached only if startUpload did not throw, so a failed start leaves
                            // the record in ready_upload for the next call.
                            uploadMediaDB.setState(PendingUpload.STATE_UPLOADING);

                        } catch (Exception exc) {
                            // A failure is logged and the loop goes on to the remaining records.
                            Log.e("AndroidUploadService", exc.getMessage(), exc);
                        }
                    }
                }
            }
        });
        RealmLogger.closeRealm(tempRealm);
    }

    /**
     * For each ready_sync record, finds its message by mid. A message sync state of 0 marks the
     * record done. Any other value sets both the message and its thread to sync state 1 and leaves
     * the record in ready_sync, so it is checked again on each call. Records whose message is not
     * found are left unchanged.
     */
    public static void setMediaState(){

        Realm tempRealm = RealmLogger.getRealmInstance();
        tempRealm.executeTransaction(new Realm.Transaction() {
            public void execute(Realm realm) {

                RealmResults<UploadMediaDB> realmResults = realm.where(UploadMediaDB.class)
                        .equalTo("state", PendingUpload.STATE_READY_SYNC).findAll();

                if (realmResults.size() > 0) {
                    Timber.d("count item on ready sync %s , %s",realmResults.size(),realmResults);
                    // From the end, since a record set to done leaves these live results.
                    for (int i = realmResults.size() - 1; i >= 0; i--) {
                        UploadMediaDB uploadMediaDB = realmResults.get(i);
                        MessageDB msgDB = Message.findById(realm,uploadMediaDB.getMid());

                        if (msgDB != null) {

                            // The thread is found through the message's tid.
                            ThreadDB threadDB = com.syvavia.Models.Thread.findById(realm,msgDB.getTid());
                            Message message = new Message(realm, msgDB);
                            com.syvavia.Models.Thread thread = new com.syvavia.Models.Thread(realm, threadDB);

                            if(message.db.getSyncState() == 0){
                                //success
                                uploadMediaDB.setState(PendingUpload.STATE_DONE);
                                Timber.d("ready sync to STATE_DONE");
                            }
                            else{
                                //fail
                                message.db.setSyncState(1);
                                thread.db.setSyncState(1);
                            }
                        }
                    }
                }
            }
        });

        RealmLogger.closeRealm(tempRealm);

    }

    public void deleteData(){

        Realm tempRealm = RealmLogger.getRealmInstance();
        tempRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<UploadMediaDB> realmResults = realm.where(UploadMediaDB.class)
                       .equalTo("state",PendingUpload.STATE_DONE).findAll();

                if (realmResults.size() > 0) {
                    for (int i = 0; i < realmResults.size(); i++) {
                        UploadMediaDB db = realmResults.get(i);
                    }
                }
            }
        });
        RealmLogger.closeRealm(tempRealm);
    }


    /**
     * Removes the record with this _id if one exists. The lookup runs before the transaction
     * begins, and the removal runs inside it; with no match, an empty transaction commits.
     */
    public static void setDeletePhotoById(String id){
        Timber.d("Timber.d(\"setStateReadyUpload\");");
        Realm tempRealm = RealmLogger.getRealmInstance();
        // Only the first record with this _id is removed.
        UploadMediaDB results = tempRealm.where(UploadMediaDB.class).equalTo("_id",id).findFirst();
        tempRealm.beginTransaction();
        if (results != null) {
            results.removeFromRealm();
        }
        tempRealm.commitTransaction();
        RealmLogger.closeRealm(tempRealm);
        Timber.d("end setDeletePhotoById()");

    }

}
