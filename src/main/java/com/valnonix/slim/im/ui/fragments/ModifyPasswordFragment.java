/*
 * Walks the user through a password change in three steps that share one text field and one
 * button. The first step checks the current password against the one stored in AccountPreferences,
 * the second takes a new password of 6 to 16 characters, and the third asks for it again. viewEnum
 * records the step. onClick validates the field for that step and either puts an error on the
 * TextInputLayout or moves on through one of the init…View methods, each of which clears the field
 * and relabels the title, hint and button. After a matching confirmation, subscribe sends a
 * ResetPasswordRequest. A response with result 0 saves the new password and closes the screen, and
 * onDetach cancels a request still in flight.
 */
package com.valnonix.slim.im.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valnonix.slim.R;
import com.valnonix.slim.SlimApp;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.account.AccountManager;
import com.valnonix.slim.im.account.ResetPasswordRequest;
import com.valnonix.slim.im.account.ResetPasswordResponse;
import com.valnonix.slim.im.preferences.AccountPreferences;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.schedulers.Schedulers;

public class ModifyPasswordFragment extends ImServiceBasedFragment implements View.OnClickListener {
    private static final String ARG_EMAIL = "arg_email";

    private Subscription subscription;

    private EditText passwordTextView;
    private TextInputLayout passwordTextViewLayout;
    private Button doneBtn;

    //当前页面的视图状态
    private ViewEnum viewEnum;
    private String userEmail;

    /**
     * Kept from step two so step three can compare against it; it is also sent in the request and
     * stored after success.
     */
    private String newPassword;

    /**
     * Set in onCreate only when arguments exist; supplies the stored password for the first-step
     * check and as the old password in the request.
     */
    AccountPreferences accountPreferences;

    public static ModifyPasswordFragment newInstance(String userEmail) {
        ModifyPasswordFragment fragment = new ModifyPasswordFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, userEmail);
        fragment.setArguments(args);
        return fragment;
    }

    public ModifyPasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            userEmail = getArguments().getString(ARG_EMAIL);
            accountPreferences = SlimApp.get(getActivity()).preferences();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_modify_password, container, false);

        passwordTextViewLayout =
                UiUtilities.getView(view, R.id.input_password_layout);
        // Error display is turned on up front so that the setError calls in onClick show under the
        // field.
        passwordTextViewLayout.setErrorEnabled(true);
        passwordTextView = UiUtilities.getView(view, R.id.input_password);
        doneBtn = UiUtilities.getView(view, R.id.done_btn);
        doneBtn.setOnClickListener(this);

        // Each time the view is created, the form starts at the first step.
        initOriginalPasswordView();

        return view;
    }

    private void initOriginalPasswordView(){
        viewEnum = ViewEnum.VIEW_ORIGINAL_PASSWORD;

        getActivity().setTitle(R.string.modify_password_title_input_original);
        passwordTextView.setText("");

        passwordTextView.setHint(R.string.modify_password_hint_input_original);
        doneBtn.setText(R.string.modify_password_button_next);
    }

    private void initNewPasswordView(){
        viewEnum = ViewEnum.VIEW_NEW_PASSWORD;

        getActivity().setTitle(R.string.modify_password_title_input_new);
        // Clears the previous step's error so it does not linger over the new prompt.
        passwordTextViewLayout.setError(null);
        passwordTextView.setText("");

        passwordTextView.setHint(R.string.modify_password_hint_input_new);
        doneBtn.setText(R.string.modify_password_button_next);
    }

    private void initConfirmPasswordView(){
        viewEnum = ViewEnum.VIEW_CONFIRM_PASSWORD;

        getActivity().setTitle(R.string.modify_password_title_confirm_new);
        passwordTextViewLayout.setError(null);
        passwordTextView.setText("");

        passwordTextView.setHint(R.string.modify_password_hint_confirm_new);
        doneBtn.setText(R.string.modify_password_button_done);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.done_btn){
            switch (viewEnum){
                case VIEW_ORIGINAL_PASSWORD:
                    // The typed text must equal the stored password exactly; otherwise the user
                    // stays on this step and sees an error.
                    if(accountPreferences.getAccountPass().equals(passwordTextView.getText().toString())){
                        initNewPasswordView();
                    }else {
                        passwordTextViewLayout.setError(getString(R.string.modify_password_password_wrong));
                    }
                    break;
                case VIEW_NEW_PASSWORD:
                    newPassword = passwordTextView.getText().toString();
                    // Length is checked inclusively: "abc12" (5) is rejected, "abc123" (6) and a
                    // 16-character entry pass, and a 17-character entry is rejected; the message
                    // is filled with the label and the bounds 6 and 16.
                    if(TextUtils.isEmpty(newPassword) || newPassword.length() < 6 || newPassword.length() > 16){
                        passwordTextViewLayout.setError(getActivity().getResources()
                                .getString(R.string.field_length_should_between, "密码", 6, 16));
                    }else {
                        initConfirmPasswordView();
                    }
                    break;
                case VIEW_CONFIRM_PASSWORD:
                    String password = passwordTextView.getText().toString();
                    // An empty retype or any difference from newPassword keeps the user on the
                    // confirm step.
                    if(TextUtils.isEmpty(password) || !password.equals(newPassword)){
                        passwordTextViewLayout.setError(getString(R.string.modify_password_password_not_match));
                    }else {
                        subscribe();
                    }
                    break;
            }

        }
    }

    private void subscribe(){
        // The old password is taken from preferences, not the field, which is safe because step
        // one already required the two to match; subscribeOn(Schedulers.io()) runs the request off
        // the main thread.
        subscription = AppObservable.bindFragment(this,
                AccountManager.getInstance(getActivity()).accountService().resetPassword(new ResetPasswordRequest(userEmail,
                        accountPreferences.getAccountPass(), newPassword))
        )
                .subscribeOn(Schedulers.io())
                .subscribe((res)->{
                    handleResetPasswordSuccess(res);
                },(err)->{
                    handleResetPasswordFailed(err);
                })
        ;
    }

    private void unSubscribe(){
        // subscription is null until a request is made, so the null check is required.
        if(subscription != null && !subscription.isUnsubscribed()){
            subscription.unsubscribe();
        }
    }

    final void handleResetPasswordSuccess(ResetPasswordResponse res){
        // The server's text is shown for every response, but only result 0 counts as success;
        // saving newPassword then makes later first-step checks match the new password.
        Toast.makeText(getActivity(), res.resultDes, Toast.LENGTH_SHORT).show();
        if(res.result == 0){
            accountPreferences.setAccountPass(newPassword);
            getActivity().onBackPressed();
        }
    }

    final void handleResetPasswordFailed(Throwable err){
        // Transport errors get a fixed message; the Throwable itself is not shown.
        Toast.makeText(getActivity(), "Reset password failed", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels a pending reset so that its handlers do not run once the fragment has left its
        // activity.
        unSubscribe();
    }

    /**
     * The constants are listed in the order the steps occur, and onClick moves through them one
     * way from first to last.
     */
    private enum ViewEnum{
        VIEW_ORIGINAL_PASSWORD,
        VIEW_NEW_PASSWORD,
        VIEW_CONFIRM_PASSWORD;
    };
}
