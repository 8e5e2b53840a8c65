/*
 * Shows a user profile either as an editable form or as a read-only card, chosen by whether the
 * hosting activity's intent action is ACTION_EDIT. In edit mode the fields are filled from the
 * profile in the arguments bundle, and the nickname and full name are checked as they change. Each
 * field is copied back into that profile when it loses focus while neither checked field shows an
 * error. saveProfile sends the trimmed values through the team session when they differ from the
 * session's current user. Tapping the avatar starts a pick-then-crop flow whose square image is
 * uploaded; a successful profile or avatar update is announced with a local broadcast. The team
 * session arrives asynchronously from the IM service bound in onAttach, so saving depends on that
 * connection having completed.
 */
package com.valnonix.slim.im.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.valnonix.slim.R;
import com.valnonix.slim.SlimApp;
import com.valnonix.slim.common.models.file.ParcelFile;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.commonui.swipeback.SwipeBack;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.core.file.Resources;
import com.valnonix.slim.im.services.ImSessionService;
import com.valnonix.slim.im.ui.activities.AbstractActivity;
import com.valnonix.slim.im.utils.AccountUtils;
import com.valnonix.slim.im.utils.FileUtils;
import com.valnonix.slim.im.views.recyclerview.card.CardViewHolders;
import com.valnonix.slim.im.views.recyclerview.card.UserCardViewHolder;
import com.valnonix.slim.widgets.BezelImageView;
import com.valnonix.slim.widgets.cropper.Crop;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

import rx.Subscriber;
import rx.Subscription;
import rx.android.app.AppObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.android.widget.OnTextChangeEvent;
import rx.android.widget.WidgetObservable;

public class UserProfileFragment extends ImServiceBasedFragment implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Bundle key under which newInstance stores the profile and onCreate reads it back.
     */
    private static final String ARG_USER_PROFILE = "arg_user_profile";

    private UserProfile userProfile;
    private BezelImageView avatar_iv;
    private ImageView camera_iv;
    private TextView email_et;
    private EditText nickname_et;
    private EditText full_name_et;
    private EditText job_role_et;
    private EditText phone_number_et;
    private EditText skype_et;
    private EditText linkedin_et;
    private TeamSession teamSession;
    /**
     * Holds only the profile-save request started by saveProfile, so onDestroy can cancel it; the
     * avatar upload is not kept here.
     */
    private Subscription subscription;

    public static UserProfileFragment newInstance(UserProfile userProfile) {
        UserProfileFragment fragment = new UserProfileFragment();
        Bundle args = new Bundle(1);
        args.putParcelable(ARG_USER_PROFILE, userProfile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onImSessionConnected(ImSessionService session) {
        // Until this callback runs, teamSession is null and saveProfile returns without doing
        // anything.
        teamSession = session.getDeviceSession().getCurrentTeamSession();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Binding here and unbinding in onDetach keeps the service connection paired with the
        // fragment's attachment to an activity.
        bindSession();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unbindSession();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a save still in flight so its subscriber gets no further callbacks once the
        // fragment is gone.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
            subscription = null;
        }
    }

    public interface OnBackPressedListener {
        void onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            userProfile = getArguments().getParcelable(ARG_USER_PROFILE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view;

        // isEditMode needs the fragment to be added, which holds by the time onCreateView runs, so
        // the host intent decides which layout is inflated.
        if (isEditMode()) {
            view = inflater.inflate(R.layout.fragment_user_profile, container, false);

            avatar_iv = UiUtilities.getView(view, R.id.user_profile_avatar_iv);
            camera_iv = UiUtilities.getView(view, R.id.user_profile_camera);

            nickname_et = UiUtilities.getView(view, R.id.nickname_et);
            full_name_et = UiUtilities.getView(view, R.id.full_name_et);
            email_et = UiUtilities.getView(view, R.id.email_et);
            job_role_et = UiUtilities.getView(view, R.id.job_role_et);
            phone_number_et = UiUtilities.getView(view, R.id.phone_number_et);
            skype_et = UiUtilities.getView(view, R.id.skype_et);
            linkedin_et = UiUtilities.getView(view, R.id.linkedin_et);

            camera_iv.setOnClickListener(this);
            avatar_iv.setOnClickListener(this);

            Activity activity = getActivity();
            if (activity instanceof AbstractActivity) {
                SwipeBack swipeBack = ((AbstractActivity) activity).getSwipeBack();
                // The listener answers true only when the move event concerns this fragment's own
                // root view.
                swipeBack.setOnInterceptMoveEventListener((v, fromX, x, y) -> v == view);
            }

            boolean editable = isEditMode();

            if (!editable) {
                nickname_et.setEnabled(false);
                full_name_et.setEnabled(false);
                job_role_et.setEnabled(false);
                phone_number_et.setEnabled(false);
                skype_et.setEnabled(false);
                linkedin_et.setEnabled(false);
            }

            // The full-name field is filled from, and later saved to, the firstName field of the
            // profile.
            nickname_et.setText(userProfile.name);
            full_name_et.setText(userProfile.firstName);
            email_et.setText(userProfile.email);
            job_role_et.setText(userProfile.jobRole);
            phone_number_et.setText(userProfile.phoneNumber);
            skype_et.setText(userProfile.skype);
            linkedin_et.setText(userProfile.linkedin);

            loadAvatar(userProfile);

            // Only these two fields are checked as the user types; the error marks set by
            // onTextChanged are what validate() reads.
            WidgetObservable.text(nickname_et).subscribe(event -> onTextChanged(event));
            WidgetObservable.text(full_name_et).subscribe(event -> onTextChanged(event));

            // The email view is left out, so it is never saved back into the profile.
            nickname_et.setOnFocusChangeListener(this);
            full_name_et.setOnFocusChangeListener(this);
            job_role_et.setOnFocusChangeListener(this);
            phone_number_et.setOnFocusChangeListener(this);
            skype_et.setOnFocusChangeListener(this);
            linkedin_et.setOnFocusChangeListener(this);
        } else {
            UserCardViewHolder vh = CardViewHolders.createUserCardHolder(getContext(), container,
                    R.style.AppTheme_ProfileCard_Detail);
            vh.bindModel(userProfile);
            view = vh.itemView;
        }

        return view;
    }

    /**
     * String.matches must match the whole text, so "ab_1" passes, while "a" (too short), "john
     * doe" (contains a space) and any 23-character string fail and get the error mark.
     */
    final void onTextChanged(OnTextChangeEvent event) {
        EditText editTextView = (EditText) event.view();
        String contact = editTextView.getText().toString();

        // 2 to 22 characters: digits, CJK ideographs, latin letters, '-', ',' or '_'
        if (!contact.matches("[0-9\u4e00-\u9fa5a-zA-Z\\-,_]{2,22}")) {
            editTextView.setError(getString(R.string.user_profile_edit_fields_limitations));
        } else {
            editTextView.setError(null);
        }

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // A field is saved only when it loses focus, and only if neither the nickname nor the full
        // name shows an error; an invalid nickname therefore also blocks saving, for example, the
        // phone number.
        if (!v.hasFocus() && validate()) {
            saveField(v);
        }
    }

    /**
     * Copies the untrimmed text of the field with the given id into the in-memory profile without
     * any network call; ids not listed are ignored.
     */
    public void saveField(View view) {
        switch (view.getId()) {
            case R.id.nickname_et:
                userProfile.name = nickname_et.getText().toString();
                break;
            case R.id.full_name_et:
                userProfile.firstName = full_name_et.getText().toString();
                break;
            case R.id.job_role_et:
                userProfile.jobRole = job_role_et.getText().toString();
                break;
            case R.id.phone_number_et:
                userProfile.phoneNumber = phone_number_et.getText().toString();
                break;
            case R.id.skype_et:
                userProfile.skype = skype_et.getText().toString();
                break;
            case R.id.linkedin_et:
                userProfile.linkedin = linkedin_et.getText().toString();
                break;
        }
    }

    public void saveProfile() {
        // Besides the null check, this also returns early outside edit mode or when no field
        // differs from the session's current user.
        if (teamSession == null || !isEditMode() || !existEdits()) return;

        if (validate()) {
            userProfile.name = nickname_et.getText().toString().trim();
            userProfile.firstName = full_name_et.getText().toString().trim();
            userProfile.jobRole = job_role_et.getText().toString().trim();
            userProfile.phoneNumber = phone_number_et.getText().toString().trim();
            userProfile.skype = skype_et.getText().toString().trim();
            userProfile.linkedin = linkedin_et.getText().toString().trim();

            // bindFragment ties delivery of the result to this fragment's lifecycle, and the
            // subscriber holds the activity only weakly.
            subscription = AppObservable.bindFragment(this, teamSession.updateUserProfile(userProfile))
                    .subscribe(new ProfileSubscriber(getActivity()));
        } else {
            // Reached when the nickname or full name still carries a validation error; nothing is
            // sent.
            Toast.makeText(getActivity(), R.string.user_profile_save_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Being static with a WeakReference, a pending save does not keep the fragment or activity
     * reachable; its callbacks do nothing once the context has been collected.
     */
    private static class ProfileSubscriber extends Subscriber<UserProfile> {

        WeakReference<Context> contextWrapper;

        public ProfileSubscriber(Context context) {
            this.contextWrapper = new WeakReference<>(context);
        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            Context context = contextWrapper.get();
            if (context != null) {
                Toast.makeText(context, R.string.user_profile_save_fail, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onNext(UserProfile userProfile) {
            Context context = contextWrapper.get();
            if (context != null) {
                Toast.makeText(context, R.string.user_profile_save_done, Toast.LENGTH_SHORT).show();
                // The broadcast goes out only when the context is still alive, as it is needed to
                // reach LocalBroadcastManager.
                sendProfileUpdateBroadcast(context, userProfile);
            }
        }
    }

    /**
     * Compares raw text against the session's current user rather than userProfile, which
     * saveField may already have overwritten. A trailing space therefore counts as an edit even
     * though saveProfile trims it, and a null profile field against empty text also counts,
     * because "".equals(null) is false.
     */
    private boolean existEdits() {
        UserProfile profile = teamSession.getCurrentUser();
        String nick_name_str = nickname_et.getText().toString();
        String full_name_str = full_name_et.getText().toString();
        String job_role_str = job_role_et.getText().toString();
        String phone_number_str = phone_number_et.getText().toString();
        String skype_str = skype_et.getText().toString();
        String linkedin_str = linkedin_et.getText().toString();


        return !nick_name_str.equals(profile.name) || !full_name_str.equals(profile.firstName)
                || !job_role_str.equals(profile.jobRole) || !phone_number_str.equals(profile.phoneNumber)
                || !skype_str.equals(profile.skype) || !linkedin_str.equals(profile.linkedin);
    }

    /**
     * Only the two fields watched by onTextChanged can block a save; the other fields are never
     * checked.
     */
    private boolean validate() {
        return nickname_et.getError() == null && full_name_et.getError() == null;
    }

    /**
     * The mode follows the host activity's intent action, not the fragment arguments; a detached
     * fragment or a missing intent yields read-only.
     */
    private boolean isEditMode() {
        if(isAdded()) {
            Intent intent = getActivity().getIntent();
            if (intent != null) {
                return Intent.ACTION_EDIT.equals(intent.getAction());
            }
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // Both the avatar and the camera icon start the same action; outside edit mode the tap
        // opens a conversation with this user and closes the host activity.
        switch (view.getId()) {
            case R.id.user_profile_avatar_iv:
            case R.id.user_profile_camera:
                if (isEditMode()) {
                    Crop.pickImage(this);
                } else {
                    AccountUtils.enterConversation(getActivity(), userProfile);
                    getActivity().finish();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Picking and cropping are two round trips: REQUEST_PICK hands the picked URI to
        // beginCrop, whose result comes back here as REQUEST_CROP.
        switch (requestCode) {
            // crop finished
            case Crop.REQUEST_CROP: {
                handleCrop(resultCode, result);
                break;
            }
            // image picked
            case Crop.REQUEST_PICK: {
                // A cancelled pick is ignored, so no crop starts.
                if (resultCode == Activity.RESULT_OK) {
                    beginCrop(result.getData());
                }
                break;
            }
        }
    }

    private void beginCrop(Uri source) {
        // A fixed file name in the cache directory means each new crop overwrites the previous
        // cropped image.
        Uri outputUri = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped.png"));
        new Crop(source).output(outputUri).asSquare().start(getActivity(), this);
    }

    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            final Uri resultUri = Crop.getOutput(result);
            final AbstractActivity baseActivity = ((AbstractActivity) getActivity());
            // The progress bar is dismissed again on each path below: upload success, upload
            // failure, or a file that cannot be opened.
            baseActivity.showProgressbar();

            try {
                ParcelFile file = FileUtils.generateFileFromUri(getActivity(), resultUri);
                // observeOn moves the callbacks to the main thread because they touch views and
                // show Toasts.
                AppObservable.bindFragment(this, teamSession.updateUserAvatar(file)
                        .observeOn(AndroidSchedulers.mainThread()))
                        .subscribe(this::updateAvatarSuccess, this::updateAvatarFail);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                baseActivity.dismissProgressbar();
                Toast.makeText(getActivity(), getString(R.string.avatar_update_failed) + e, Toast.LENGTH_SHORT).show();
            }
        } else if (resultCode == 404) {
            // crop error
            Toast.makeText(getActivity(), Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * sendBroadcastSync delivers to matching local receivers before returning; receivers must use
     * this action string and the "user_profile" extra key.
     */
    private static void sendProfileUpdateBroadcast(Context context, UserProfile userProfile) {
        Intent intent = new Intent("com.valnonix.slim.im.device.update_profile");
        intent.putExtra("user_profile", userProfile);
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
    }

    final void updateAvatarSuccess(UserProfile userProfile) {
        final AbstractActivity baseActivity = ((AbstractActivity) getActivity());
        baseActivity.dismissProgressbar();
        // Reloads from the profile returned by the server, so the avatar URL reflects the new
        // image.
        loadAvatar(userProfile);

        Toast.makeText(getActivity(), getString(R.string.avatar_update_successful), Toast.LENGTH_SHORT).show();

        sendProfileUpdateBroadcast(getActivity(), userProfile);
    }

    final void updateAvatarFail(Throwable throwable) {
        final AbstractActivity baseActivity = ((AbstractActivity) getActivity());
        baseActivity.dismissProgressbar();

        Toast.makeText(getActivity(), getString(R.string.avatar_update_failed) + throwable, Toast.LENGTH_SHORT).show();
    }

    private void loadAvatar(UserProfile userProfile) {
        // The avatar URL is built from the account server stored in the app preferences together
        // with the profile.
        String tenantUrl = SlimApp.get(getActivity()).preferences().getAccountServer();

        // Glide.with(this) ties the image load to this fragment's lifecycle; centerCrop fills the
        // avatar view without distorting the image.
        Glide.with(this).load(Resources.getAvatarUrl(tenantUrl, userProfile))
                .asBitmap().centerCrop().into(avatar_iv);
    }

}
