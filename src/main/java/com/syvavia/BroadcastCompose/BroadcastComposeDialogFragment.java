/*
 * An edit dialog, titled from its arguments, that sends its trimmed text as a broadcast to one
 * group id. Build it with create so both arguments are present. Sending with an empty group id or
 * empty text shows an error and keeps the dialog open. Otherwise the text is sent and the dialog
 * closes at once.
 */
package com.syvavia.BroadcastCompose;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.syvavia.App.SimpleEditDialogFragment;
import com.syvavia.BroadcastCompose.api.BroadcastComposeUtil;
import com.syvavia.Stream.JSONStream;
import com.syvavia.eko.Activities.BaseActivity;
import com.syvavia.eko.Fragments.ErrorDialogFragment;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.Dialogs;

public class BroadcastComposeDialogFragment extends SimpleEditDialogFragment {
	private static final String EXTRA_TITLE  = "title";
	private static final String EXTRA_GROUP_ID = "group.id";

	protected CharSequence  getTitle() {
		return getArguments().getString(EXTRA_TITLE);
	}
	
	protected CharSequence getPositiveText() {
		return getString(R.string.send);		
	}
	
	protected void onPositiveButtonClick() {		 
		Bundle data = getArguments();
		String groupId = data.getString(EXTRA_GROUP_ID);
		// Trimming means whitespace-only input, such as "   ", counts as empty and gets the error.
		String textSend = String.valueOf(getDialogText()).trim();
		 
		if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(textSend)) {
			// The error fragment is added only while resumed, since a fragment transaction after
			// the state is saved can throw.
			if(isResumed()) {
				FragmentManager fm = getFragmentManager();				
				Dialogs.show(fm, ErrorDialogFragment.newInstance(getString(R.string.empty_error)), "com.syvavia.eko.ERROR_DIALOG");
			}
		} else {
			// The activity is captured before dismiss, because after dismissal the fragment may be
			// detached and getActivity would return null.
			final Activity activity = getActivity();
			BroadcastComposeUtil.sendText(groupId, textSend, new JSONStream.StandardRpcCallback(){
				@Override
				public void result(Object result) {}
				
				@Override
				public void error(String errorMessage) {
					// The dialog is gone by then, so its screen shows the error unless stopped.
					if(activity instanceof BaseActivity && !((BaseActivity) activity).isStopped()) {
						FragmentManager fm = activity.getFragmentManager();
						Dialogs.show(fm, ErrorDialogFragment.newInstance(errorMessage), "com.syvavia.eko.ERROR_DIALOG");
					}
				}
			});
			// Dismisses as soon as the request is issued, without waiting for the reply. A later
			// error is shown by the screen that opened the dialog.
			dismiss();
		}
	}
	/**
	 * Stores the title and group id as fragment arguments, so they survive the fragment being
	 * recreated.
	 */
	public static BroadcastComposeDialogFragment create(String title, String groupId) {
		BroadcastComposeDialogFragment f = new BroadcastComposeDialogFragment();
		Bundle args = new Bundle();
		args.putString(EXTRA_TITLE, title);
		args.putString(EXTRA_GROUP_ID, groupId);
		f.setArguments(args);
		return f;
	}
	
}
