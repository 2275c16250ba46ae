/*
 * Dialog for choosing or typing a status of up to 40 characters. The current status comes from the
 * arguments, or else a default built with the app name. The list holds the default statuses, each
 * formatted with the app name. If the current status matches one of them, that row is highlighted;
 * otherwise it is added as a first row and highlighted. Tapping a row copies its text into the
 * edit field, and a text watcher keeps a remaining-character counter and the clear icon up to
 * date. Save validates the text, passes it to the delegate and dismisses.
 */
package com.syvavia.Settings;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavia.eko.R;

public class StatusDialogFragment extends DialogFragment{

	public static final String BUNDLE_EXTRA_CURRENT_STATUS = "com.syvavia.eko.current_status";
	public static final String FRAG_TAG = "com.syvavia.eko.status_dialog_frag";
	/**
	 * Shared by the character counter and the length check in validation.
	 */
	private static final int MAX_STATUS_CHAR_COUNT = 40;
	private EditText currentStatus;
	private TextView charCount;
	private StatusViewAdapter adapter;
	private ListView listView;
	private ImageView clearStatus;
	private StatusChangedListener delegate;

	public void setDelegate(StatusChangedListener delegate) {
		this.delegate = delegate;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		View root = inflater.inflate(R.layout.fragment_status_dialog, container, false);
		currentStatus = (EditText)root.findViewById(R.id.currentStatus);
		charCount = (TextView)root.findViewById(R.id.charCount);
		listView = (ListView)root.findViewById(R.id.listView);

		String statusDefault = getString(R.string.default_status, getString(R.string.app_name));
		// The fallback is used only when the arguments lack the key.
		String current = getArguments().getString(BUNDLE_EXTRA_CURRENT_STATUS, statusDefault);
		currentStatus.setText(current);
		currentStatus.setSelection(current.length());
		// The watcher is attached after this setText, so the counter's first value must be set by
		// hand; a 12-character status shows 28.
		int diff = MAX_STATUS_CHAR_COUNT - current.length();

		charCount.setText("" + diff);

		String[] defaults = getResources().getStringArray(R.array.StatusDefaults);
		String[] statusArr = null;
		int selectedIdx = -1;

		for (int i = 0; i < defaults.length; i++) {
			// Each default is a format string that gets the app name; the first exact match with
			// the current status wins.
			defaults[i] = String.format(defaults[i], getString(R.string.app_name));
			if (selectedIdx == -1 && defaults[i].equals(current)) {
				selectedIdx = i;
			}
		}

		// A custom status is shown as the first entry, ahead of the defaults
		if (selectedIdx == -1) {
			// For example, with 4 defaults and a custom current status, this array has 5 entries
			// with the custom one at index 0.
			statusArr = new String[defaults.length + 1];
			statusArr[0] = current;
			System.arraycopy(defaults, 0, statusArr, 1, defaults.length);
			selectedIdx = 0;
		}

		Activity activity = getActivity();
		// A null statusArr means the current status matched a default, so the formatted defaults
		// are used directly.
		adapter = new StatusViewAdapter(activity, android.R.layout.simple_list_item_1, android.R.id.text1, statusArr == null ? defaults : statusArr);
		adapter.setSelectedPosition(selectedIdx);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				String status = (String)listView.getItemAtPosition(pos);
				currentStatus.setText(status);
				// The highlight follows tapped rows only; typing in the field does not move it.
				adapter.setSelectedPosition(pos);
				adapter.notifyDataSetChanged();
			}
		});
		clearStatus = (ImageView)root.findViewById(R.id.clearStatus);
		clearStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing fires the watcher, which hides this icon and resets the counter to 40.
				currentStatus.getText().clear();
			}
		});

		Button saveButton = (Button)root.findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With no delegate, Save neither saves nor dismisses.
				if (delegate != null) {
					if (validateInputAndUpdateView()) {
						delegate.changeStatus(currentStatus.getText().toString());
						dismiss();
					}
				}
			}
		});

		Button cancelButton = (Button)root.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		currentStatus.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				// Goes negative once over the limit: 43 characters shows -3 in the danger colour.
				int diff = MAX_STATUS_CHAR_COUNT - charSequence.length();
				charCount.setText("" + diff);
				charCount.setTextColor(getResources().getColor(diff >= 0 ? R.color.LightGray : R.color.EkoDanger));
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Only updated on edits, so before the first edit the icon shows as the layout
				// sets it.
				clearStatus.setVisibility(editable.length() == 0 ? View.INVISIBLE : View.VISIBLE);
			}
		});

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * Rejects an empty status or one over 40 characters. The two cases cannot both hold, so at
	 * most one error is set, and a valid entry does not clear an earlier error here.
	 */
	private boolean validateInputAndUpdateView() {
		boolean valid = true;
		if (currentStatus.length() == 0) {
			valid = false;
			currentStatus.setError(getString(R.string.empty_error));
		}
		if (currentStatus.length() > MAX_STATUS_CHAR_COUNT) {
			valid = false;
			currentStatus.setError(getString(R.string.too_long));
		}

		return valid;
	}

	public interface StatusChangedListener {
		public void changeStatus(String status);
	}
}
