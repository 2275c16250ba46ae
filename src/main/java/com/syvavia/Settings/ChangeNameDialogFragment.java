/*
 * Dialog that pre-fills first and last names from the stored user record, checks that both are
 * non-empty and sends them to AccountManager.updateUserWithJSON. It opens its own Realm in
 * onCreate and closes it in onDestroy. While the request runs, the save button is blanked and
 * disabled and a progress bar shows. The result is applied on the UI thread: on failure an error
 * line appears and the dialog stays open; on success the listener's nameChanged is called and the
 * dialog closes.
 */
package com.syvavia.Settings;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvavia.App.AccountManager;
import com.syvavia.App.RealmLogger;
import com.syvavia.Models.Account;
import com.syvavia.Models.UserDB;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.CallbackWithError;
import com.syvavia.eko.Utils.Utilities;

import io.realm.Realm;

import java.util.HashMap;

public class ChangeNameDialogFragment extends DialogFragment {

    private final static String TAG = "NAME_FRAGMENT";
    private EditText firstName, lastName;
    private TextView errorText;
    private Button saveButton;
    private ProgressBar progressBar;
    private NameChangedListener delegate;
    Realm realm;

    public void setDelegate(NameChangedListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened before onCreateView, which needs it to read the user record.
        realm = RealmLogger.getRealmInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final View v = inflater.inflate(R.layout.fragment_name_dialog, container, false);
        firstName = (EditText)v.findViewById(R.id.firstName);
        lastName = (EditText) v.findViewById(R.id.lastName);
        errorText = (TextView) v.findViewById(R.id.error);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

        UserDB user = Account.getAccount(realm).db.getUser();

        // With no user record the fields stay empty and neither button gets a listener, so Save
        // and Cancel do nothing.
        if(user != null) {
            if (!TextUtils.isEmpty(user.getFirstname())) {
                firstName.setText(user.getFirstname());
                firstName.setSelection(firstName.length());
            }
            if (!TextUtils.isEmpty(user.getLastname())) {
                lastName.setText(user.getLastname());
            }

            saveButton = (Button) v.findViewById(R.id.saveButton);
            Button cancel = (Button) v.findViewById(R.id.cancelButton);

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeName();
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }
        return v;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        RealmLogger.closeRealm(realm);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void changeName() {
        // Hides any error from an earlier attempt before retrying.
        errorText.setVisibility(View.GONE);
        if(!validateInputAndUpdateView()){
            return;
        }
        // Validated input is only sent when a listener is set; otherwise Save has no effect.
        if(delegate != null){
            //set spinner here
            saveButton.setText("");
            // Disabling the button blocks a second request while the first is pending; the
            // callback re-enables it in both outcomes.
            saveButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            saveButton.setAlpha(0.8f);
            // The keys "firstname" and "lastname" are the field names handed to
            // updateUserWithJSON, and the values are sent exactly as typed.
            HashMap<String, String> params = new HashMap<String, String>() {
                {
                    put("firstname", firstName.getText().toString());
                    put("lastname", lastName.getText().toString());
                }
            };

            AccountManager.getInstance().updateUserWithJSON(params, new CallbackWithError() {
                @Override
                public void run(final boolean success, final String errMsg) {
                    // The callback's view work is posted through Utilities.runOnUIThread with the
                    // hosting activity, because widgets must only be touched on the UI thread.
                    Utilities.runOnUIThread(getActivity(), new Runnable() {
                        @Override public void run() {
                            saveButton.setText(R.string.save);
                            saveButton.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                            saveButton.setAlpha(1.0f);
                            if (!success) {
                                errorText.setText("Error changing name: " + errMsg);
                                errorText.setVisibility(View.VISIBLE);
                            }
                            else {
                                Utilities.hideKeyboard(firstName);
                                Toast.makeText(getActivity(), R.string.name_change_success, Toast.LENGTH_SHORT).show();
                                // Lets the host, such as the account screen, reload the saved
                                // name.
                                delegate.nameChanged();
                                ChangeNameDialogFragment.this.dismiss();
                            }
                        }
                    });
                }
            });
        }

    }



    /**
     * Checks both fields without stopping at the first failure, so each empty field gets its own
     * error marker and a filled one has its marker cleared. For example, first "Ann" and last ""
     * returns false with only the last-name field flagged. A field holding only spaces counts as
     * filled.
     */
    private boolean validateInputAndUpdateView() {
        String firstNameEntry = firstName.getText().toString();
        String lastNameEntry = lastName.getText().toString();

        boolean result = true;

        if (firstNameEntry.length() == 0) {
            result = false;
            firstName.setError(getString(R.string.empty_error));
        }
        else {
            firstName.setError(null);
        }

        if (lastNameEntry.length() == 0) {
            result = false;
            lastName.setError(getString(R.string.empty_error));
        }
        else {
            lastName.setError(null);
        }

        return result;
    }

    public interface NameChangedListener {
        void nameChanged();
    }

}
