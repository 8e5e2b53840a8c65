/*
 * Fills an autocomplete dropdown from the contacts provider's email filter. Each filter run
 * queries contacts on a worker thread through queryContacts, keeping at most ten rows.
 * publishResults then swaps in the new list on the UI thread, and getCount, getItem and getView
 * read from that list. An empty constraint clears the suggestions without running a query.
 */
package com.valnonix.slim.ex.chips;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Suggests recipients for an address field: the contacts whose name or email address matches what
 * has been typed, shown as name over address. Picking one inserts Name &lt;address&gt;.
 */
public class BaseRecipientAdapter extends BaseAdapter implements Filterable {

    private static final Logger logger = LoggerFactory.getLogger(BaseRecipientAdapter.class.getSimpleName());

    private static final int MAX_SUGGESTIONS = 10;

    /**
     * Column order matters: queryContacts reads index 0 as the name and index 1 as the address.
     */
    private static final String[] PROJECTION = {
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Email.ADDRESS
    };

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Replaced as a whole by publishResults and never modified in place. It starts empty, so
     * nothing shows before the first filter run.
     */
    private List<Rfc822Token> entries = Collections.emptyList();

    public BaseRecipientAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Rfc822Token getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is refiltered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every row uses the same two-line layout, so any recycled view can be reused without
        // checking its type.
        View view = convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        Rfc822Token entry = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(
                TextUtils.isEmpty(entry.getName()) ? entry.getAddress() : entry.getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(entry.getAddress());
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the filter's worker thread.
                List<Rfc822Token> found = TextUtils.isEmpty(constraint)
                        ? Collections.<Rfc822Token>emptyList() : queryContacts(constraint.toString());
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                entries = (List<Rfc822Token>) results.values;
                // A count of 0 covers both an empty constraint and a query with no matches. Either
                // way the data set is reported as invalid instead of changed.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Rfc822Token.toString formats the entry as an RFC 822 address, quoting the name
                // where needed. That string is what gets inserted into the field.
                return resultValue.toString();
            }
        };
    }

    private List<Rfc822Token> queryContacts(String constraint) {
        List<Rfc822Token> found = new ArrayList<>();
        // appendPath encodes the typed text, so characters such as '/' stay inside one path
        // segment of the filter URI.
        Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI.buildUpon()
                .appendPath(constraint).build();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, PROJECTION, null, null, null);
            // No contacts provider gives no cursor.
            while (cursor != null && cursor.moveToNext() && found.size() < MAX_SUGGESTIONS) {
                // The third argument is the token's comment, which is left empty.
                found.add(new Rfc822Token(cursor.getString(0), cursor.getString(1), null));
            }
        } catch (SecurityException e) {
            // READ_CONTACTS was not granted: typed addresses still work, without suggestions.
            logger.warn("contacts not readable: {}", e.getMessage());
        } finally {
            if (cursor != null) {
                // Closing in finally releases the cursor even if reading a row throws.
                cursor.close();
            }
        }
        // After a SecurityException this holds whatever was gathered before the failure.
        return found;
    }
}
