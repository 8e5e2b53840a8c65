/*
 * Shows a list of mail providers built from three parallel resource arrays: icons, domain values
 * and labels. Tapping a row stores a provider in the shared setup data. A row with a domain goes
 * on to authentication, and one without a domain goes on to custom mailbox settings. The hosting
 * activity then finishes with a slide transition. The list is built in onViewCreated once the
 * ListView has been found, and clicks map a row position back to its item through the adapter.
 * onActivityCreated titles the screen with the account's email address when one is known.
 */
package com.valnonix.slim.im.ui.fragments.setup;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.common.provider.Account;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupAuthenticateEmail;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupConfigureMailbox;
import com.valnonix.slim.im.views.recyclerview.ModelViewHolder;
import com.valnonix.slim.im.views.recyclerview.ViewHolderAdapter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Lets the user pick a mail provider; known providers go on to authentication,
 * an entry without a domain goes on to custom mailbox settings.
 */
public class EmailProviderFragment extends AccountServerBaseFragment
        implements AdapterView.OnItemClickListener{

    /**
     * Found in onViewCreated, with this fragment as its item click listener.
     */
    ListView providerListView;

    /**
     * Assigned by prepareProviders; onItemClick reads items from it by position, so it must be set
     * before any row can be tapped.
     */
    ProviderAdapter providerAdapter;

    public static EmailProviderFragment newInstance() {
        return new EmailProviderFragment();
    }

    public EmailProviderFragment () {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // no fragment parameters
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_mail_providers, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        providerListView = UiUtilities.getView(view, R.id.mail_provider_lv);
        providerListView.setOnItemClickListener(this);

        // Must run after providerListView is assigned, because it sets the adapter on that view.
        prepareProviders();
    }


    /**
     * Pairs entry i of the domain array with entry i of the icon and label arrays. The loop runs
     * over domains, so an icon or label array with fewer entries throws
     * ArrayIndexOutOfBoundsException. For example, 3 domains, 3 icons and 3 labels give three
     * items.
     */
    private void prepareProviders() {

        // Resource icons
        TypedArray icons = getResources().obtainTypedArray(R.array.mail_provider_icons);
        int len = icons.length();
        int[] iconsIds = new int[len];
        for (int i = 0; i < len; i++) {
            // An entry that is not a resource reference yields 0, which makes the row show its
            // label text instead of an icon.
            iconsIds[i] = icons.getResourceId(i, 0);
        }
        // The ids are copied out first, because the TypedArray must not be read after recycle.
        icons.recycle();

        String[] domains = getResources().getStringArray(R.array.mail_provider_values);
        String[] labels = getResources().getStringArray(R.array.mail_provider_labels);

        // The capacity is only a starting size; the list grows to hold every domain.
        List<ProviderItem> list = Lists.newArrayListWithCapacity(4);

        int counter = 0;
        for (String d: domains) {
            list.add(new ProviderItem(d, iconsIds[counter], labels[counter]));
            counter ++;
        }

        // prepare adapter
        providerAdapter = new ProviderAdapter(getActivity(), R.layout.mail_provider_item, list);
        providerListView.setAdapter(providerAdapter);

    }


    /**
     * One provider row; a null or empty domain marks the custom entry.
     */
    private static class ProviderItem {
        final String domain;
        final int iconRes;
        final String label;

        ProviderItem(String domain, int iconRes, String label) {
            this.domain = domain;
            this.iconRes = iconRes;
            this.label = label;
        }
    }


    private static class ProviderAdapter extends ViewHolderAdapter<ProviderItem, ProviderAdapter.ProviderViewHolder> {

        public ProviderAdapter(Context context, int resource, List<ProviderItem> objects) {
            super(context, resource, objects);
        }

        @Override
        protected ProviderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Always inflates mail_provider_item, whatever layout id was passed to the
            // constructor.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.mail_provider_item, parent, false);
            return new ProviderViewHolder(view);
        }

        static class ProviderViewHolder extends ModelViewHolder<ProviderItem> {

            /**
             * One TextView shows either the provider icon as a left drawable or the label text.
             */
            final TextView iconView;

            ProviderViewHolder(View itemView) {
                super(itemView);
                iconView =  UiUtilities.getView(itemView, R.id.provider_label_tv);
            }

            @Override
            public void bindModel(ProviderItem item) {
                iconView.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
                // The label is shown only when there is no icon. With iconRes 0 no drawable is
                // set, so the row shows its label; otherwise the text is blank and the icon alone
                // identifies the provider.
                iconView.setText(item.iconRes == 0 ? item.label : "");
            }

            @Override
            public void recycle() {
                // Clears both the drawable and the text so a reused view does not show the
                // previous item.
                iconView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                iconView.setText("");
            }
        }

        @Override
        public void recycle() {

        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getAccount yields null when there is no setup data, and then the title is left
        // unchanged.
        Account account = getAccount();
        if (account != null && !TextUtils.isEmpty(account.getEmailAddress())) {
            getActivity().setTitle(account.getEmailAddress());
        }
    }

    @Override
    public void saveSettingsAfterEdit() {

    }

    @Override
    public void saveSettingsAfterSetup() {

    }

    @Override
    public void onNext() {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Activity from = getActivity();
        ProviderItem providerItem = providerAdapter.getItem(position);
        // A non-empty domain, such as a value from mail_provider_values, goes to authentication.
        // An empty value is stored as "custom" and opens mailbox settings. Both paths rely on
        // setupData having been filled by the base class in onActivityCreated.
        if (!Strings.isNullOrEmpty(providerItem.domain)) {
            setupData.setMailProvider(providerItem.domain);
            AccountSetupAuthenticateEmail.actionAuthenticate(from, setupData);
        }
        else {
            setupData.setMailProvider("custom");
            AccountSetupConfigureMailbox.actionMailboxSettings(from, setupData);
        }
        // finish setup activity
        from.finish();
        // Called right after finish so this slide animation replaces the default exit transition.
        from.overridePendingTransition(R.anim.swipeback_slide_right_in, R.anim.swipeback_slide_left_out);
    }

    @Override
    public void onCheckComplete() {

    }
}
