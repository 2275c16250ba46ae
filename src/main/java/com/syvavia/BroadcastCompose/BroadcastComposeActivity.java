/*
 * Lets the user write a broadcast, optionally with one photo, to the groups passed in the
 * launching intent: the "data" list becomes name bubbles and the "id" list gives the targets. A
 * picked photo is uploaded through ImageService, and its thumbnail is shown in a preview that can
 * be cancelled. sendData sends the picture URL and the text as separate requests, and each success
 * finishes the activity. While an upload is running, sendData only shows a progress dialog and
 * sets isSend. The upload callback then clears isSendImage, dismisses the dialog and calls
 * sendData again once a URL has arrived.
 */
package com.syvavia.BroadcastCompose;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavia.App.RealmLogger;
import com.syvavia.BroadcastCompose.api.BroadcastComposeUtil;
import com.syvavia.Models.Message;
import com.syvavia.Models.MessageDB;
import com.syvavia.Stream.JSONStream;
import com.syvavia.eko.Activities.BaseActivity;
import com.syvavia.eko.Fragments.ConfirmDialogFragment;
import com.syvavia.eko.Fragments.ErrorDialogFragment;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.CustomNetworkAssetCreator;
import com.syvavia.eko.Utils.Dialogs;
import com.syvavia.eko.Utils.ImageService;
import com.syvavia.eko.Utils.LocalMediaStore;
import com.syvavia.eko.Utils.Utilities;
import com.syvavia.uploader.mediaupload.PendingUpload;

import io.realm.Realm;

import java.io.IOException;
import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;

import timber.log.Timber;

public class BroadcastComposeActivity extends BaseActivity {

	EditText composeBar;
	FlowLayout flowLayout;
	TextView sendIcon;
	ImageView imageAttachIcon;
	RelativeLayout layoutAttach;
	/**
	 * URL of the uploaded image. The picture is sent only when this is non-empty. It is set by the
	 * upload callback and reset to "" when the user confirms removing the preview.
	 */
	String url_image = "";
	View sendButton;
	/**
	 * Records that send was pressed while an upload was running, so the upload callback knows to
	 * call sendData itself. A failed upload resets it, which drops the deferred send.
	 */
	boolean isSend = false;
	/**
	 * True from a successful pick until the upload callback runs. While it is set, sendData defers
	 * instead of sending.
	 */
	boolean isSendImage = false;
	/**
	 * Shown while a send waits for the image upload; the upload callback dismisses it.
	 */
	ProgressDialog sendProgressDialog;

	/**
	 * The launching intent must carry a "data" list, which is read without a null check;
	 * BroadcastComposeFragment supplies it together with "id". Each bubble is tagged with its
	 * index and inserted at that index, so the bubble order follows the list order.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_broadcast);		
		 composeBar = (EditText) findViewById(R.id.composeBar);
		 Utilities.hideKeyboard(composeBar);
		 flowLayout = (FlowLayout) findViewById(R.id.selectedUsers);		 
		 sendIcon = (TextView) findViewById(R.id.createText);
		 imageAttachIcon = (ImageView) findViewById(R.id.imageAttachIcon);
		 layoutAttach = (RelativeLayout) findViewById(R.id.layoutAttach);		 
		 sendButton = findViewById(R.id.create);			 
		 // View.setBackground exists only from API 16, so older devices use the deprecated
		 // setBackgroundDrawable; the same split is used for each bubble below.
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			 sendButton.setBackground(CustomNetworkAssetCreator.GenerateButtonSelectorWithPrimary(false));
		 } else {
			 sendButton.setBackgroundDrawable(CustomNetworkAssetCreator.GenerateButtonSelectorWithPrimary(false));
		 }
      
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        setSupportActionBar(toolbar);
       
        ArrayList<CharSequence> data = getIntent().getCharSequenceArrayListExtra("data");
		for (int i = 0 ; i < data.size(); i++) {
			View bubble = LayoutInflater.from(this)
					.inflate(R.layout.bubble_user_fullname, null);
			bubble.setTag(i);
			TextView name = (TextView) bubble.findViewById(R.id.name);
			Drawable background = CustomNetworkAssetCreator.GenerateOvalBGPrimaryColor();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				name.setBackground(background);
			} else {
				name.setBackgroundDrawable(background);
			}
			int dp10 = Utilities.dp(10, this);
			int dp6 = Utilities.dp(6, this);
			name.setPadding(dp10, dp6, dp10, dp6);
			name.setText(data.get(i));
			flowLayout.addView(bubble, i);
		}
		
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendData();
			}
		});
		
		// The attach chooser has two items. Item 0 (take photo) passes false and request code 1;
		// any other item (gallery) passes true and request code 2. The picker's result comes back
		// through onActivityResult.
		layoutAttach.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(BroadcastComposeActivity.this);
	            builder.setCancelable(true);
	            CharSequence[] values  = { 
	            							getApplicationContext().getString(R.string.broadcast_take_photo) ,
	            							getApplicationContext().getString(R.string.broadcast_choose_gallery)
	            						};
	            builder.setItems(values, new DialogInterface.OnClickListener() {

	                @Override
	                public void onClick(DialogInterface dialog, int item) {
	                    if (item == 0){
	                    	ImageService.pickImageWithRequestCode(BroadcastComposeActivity.this, false, 1, true, null);
	                    } else {
	                    	ImageService.pickImageWithRequestCode(BroadcastComposeActivity.this, true, 2, true, null);
	                    }
	                }

	            });
	            AlertDialog alert = builder.create();
	            alert.show();
	        }
	    });
    
	}
	
    protected void updateComposeBarState() {
        if (composeBar.getText().length() > 0) {
        } else {
        }
    }   
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Any RESULT_OK, whatever the request code, starts an upload; a cancelled pick leaves the
        // current image and flags untouched.
        if(resultCode == RESULT_OK){
        	isSendImage = true;
        	startUploadPhoto(requestCode, resultCode, imageReturnedIntent);    
        }
    }
    
    /**
     * Reads the EXIF orientation from the file at the URI's path and turns the bitmap to match.
     * For example, ORIENTATION_ROTATE_90 gives a copy turned 90 degrees, so a 400x300 bitmap
     * becomes 300x400. Any other value, including the mirrored ones, returns the input unchanged.
     */
    private Bitmap rotateImageIfRequired(Bitmap img, Uri selectedImage) throws IOException {

        ExifInterface ei = new ExifInterface(selectedImage.getPath());
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270);
            default:
                return img;
        }
    }

    /**
     * Returns a new filtered bitmap and recycles the input, so the caller must not touch img after
     * this call.
     */
    private static Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        img.recycle();
        return rotatedImg;
    }
    
	
	/**
	 * Hands the picker result to ImageService with two callbacks. The file callback runs when the
	 * upload ends, with url set on success or null on failure. The thumbnail callback fills the
	 * preview.
	 */
	public void startUploadPhoto(int requestCode, int resultCode, Intent imageReturnedIntent){
		ImageService.onImageResult(requestCode, resultCode, imageReturnedIntent,

                new ImageService.FilePickerCallback(){

                     @Override
                     public void run() {
                         Timber.d("log photo");
                         // The upload is over either way: a send that waited for it waits no more.
                         isSendImage = false;
                         if (sendProgressDialog != null) {
                             sendProgressDialog.dismiss();
                         }
                         if (url != null) {
                             Timber.d("URL = %s : %s", localPath, url);
                             url_image = url;
                             // If send was pressed during the upload, send now; isSendImage is
                             // already false, so sendData goes straight to the requests.
                             if(isSend) sendData();                            
                         } else {
                             // On failure the deferred send is dropped, and the user has to press
                             // send again. The error dialog is added only when not stopped.
                             isSend = false;
                             if (!stopped) {
                            	 
                              getFragmentManager().beginTransaction()
                                     .add(ErrorDialogFragment.newInstance(getString(R.string.cannot_upload_image_error)), "com.syvavia.eko.ERROR_DIALOG")
                                     .commit();
                            }
                             
                             // Maps the local file path back to its message id, if any, and marks
                             // that message's pending photo upload for deletion.
                             String messageId = LocalMediaStore.getInstance().getIdForUri(localPath);
                             if (messageId != null) {
                                 Realm realm = RealmLogger.getRealmInstance();
                                 // drop the pending upload of the message that failed
                                 MessageDB messageDB = Message.findById(realm, messageId);
                                 PendingUpload.setDeletePhotoById(messageDB.get_id());
                             }
                         }
                     }

                 }, new ImageService.ThumbnailCallback() {
                     @Override
                     public void run() {
                    Timber.d("preparePicture");
                    try {
						// Loads the thumbnail through the content resolver and rotates it per EXIF
						// before showing it. The cancel icon asks for confirmation; on confirm it
						// hides the preview and clears url_image, so sendData no longer sends a
						// picture.
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), thumbnail);
						final RelativeLayout layoutPreview = (RelativeLayout) findViewById(R.id.layoutPreview);
						layoutPreview.setVisibility(View.VISIBLE);
						final ImageView imagePreview = (ImageView) findViewById(R.id.imagePreview);	
						imagePreview.setImageBitmap(rotateImageIfRequired(bitmap, thumbnail));
						ImageView imageCancel = (ImageView)findViewById(R.id.imageCancel);
						imageCancel.setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View v) {
								ConfirmDialogFragment.newInstance(new ConfirmDialogFragment.ConfirmDialogCallback() {
									
									@Override
									public void run() {
										if(doConfirm){
											imagePreview.setImageDrawable(null);
											layoutPreview.setVisibility(View.GONE);
											url_image = "";
										}
									}
								}, getString(R.string.broadcast_deleteimage), getString(R.string.broadcast_ok)
									).show(getFragmentManager(), ConfirmDialogFragment.FRAG_TAG);
								
							}
							
						});						
					} catch (IOException e) {						
						// A failed thumbnail load is only printed. The preview stays as it was,
						// and the upload callback still runs.
						e.printStackTrace();
					}                             
                     }

                 },this,null);	
	}
	
	/**
	 * With no upload running, the "id" extras are copied into a String array. A picture request
	 * (ratio 1.0) goes out if url_image is non-empty, and a text request if the text is non-empty.
	 * With both, two requests go out and whichever succeeds first finishes the activity. Errors
	 * show a dialog and leave the screen open. With an upload running, sendData shows a progress
	 * dialog and sets isSend instead.
	 */
	public void sendData(){
		if(!isSendImage){
		String textSend = composeBar.getText().toString();
    	if(textSend.length() > 0 || url_image != null){
    		 ArrayList<CharSequence> ids = getIntent().getCharSequenceArrayListExtra("id");				
    		 String[] arrayID = new String[ids.size()];
    		 for(int i = 0; i < ids.size() ; i++){
    			 arrayID[i] = ids.get(i).toString();
    		 }
    		 if (url_image != null && url_image.length() > 0) {
    			 BroadcastComposeUtil.send(arrayID, url_image, Message.PICTURE,1.0,new JSONStream.StandardRpcCallback() {
 					
    				@Override
    				public void result(Object success){
    					Timber.d("result send image = %s", success.toString());
    				 	finish();
    				}

 					@Override
 					public void error(String errorMessage) {
 						FragmentManager fm = getFragmentManager();
 						Dialogs.show(fm, ErrorDialogFragment.newInstance(errorMessage), "com.syvavia.eko.ERROR_DIALOG");
 					}
    				 
 				});
    		 }
    		 if(textSend.length() > 0){
    			
    			 BroadcastComposeUtil.sendText(arrayID, textSend,new JSONStream.StandardRpcCallback() {
  					
  					@Override
  					public void result(Object success){
  						Timber.d("result send text = %s", success.toString());
  					 	finish();
  					}
  					
  					@Override
  					public void error(String errorMessage) {
  						FragmentManager fm = getFragmentManager();
  						Dialogs.show(fm, ErrorDialogFragment.newInstance(errorMessage), "com.syvavia.eko.ERROR_DIALOG");
  					}
  				 });
    		 }
    	}
		} else {
			// This four-argument ProgressDialog.show makes an indeterminate dialog that the user
			// cannot cancel; only the upload callback dismisses it.
			sendProgressDialog = ProgressDialog.show(BroadcastComposeActivity.this, getString(R.string.broadcast_send_dialog_title),
	                getString(R.string.broadcast_send_dialog_description), true);
			isSend = true;
		}
            
	}
}
