/*
 * Static helpers for accounts and conversations. They load accounts through AccountManager's DAO
 * and prefix conversation names with a type icon. They also build conversation view intents on
 * URLs from IntentUtilities. For account setup, they find a provider entry in an XML resource by
 * domain, validate port and server fields, and infer server host names from a domain and a
 * protocol prefix.
 */
package com.valnonix.slim.im.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.Pinable;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.im.ConversationProfile;
import com.valnonix.slim.im.account.AccountManager;
import com.valnonix.slim.im.common.provider.Account;
import com.valnonix.slim.im.common.provider.AccountDao;
import com.valnonix.slim.im.models.AccountProvider;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class AccountUtils {

    /**
     * Two spaces: the first is covered by the flag image and the second stays as a gap before the
     * name.
     */
    private static final String PLACE_HOLDER = "  ";
    public static final String VIEW_SOURCE_NORMAL = "normal"; // this is in case it's not viewed from notification.
    public static final String VIEW_SOURCE_NOTIFICATION = "notification"; // this is in case it's viewed from notification

    public static Account getAccount(Context context, long accountId) {
        AccountManager accountManager = AccountManager.getInstance(context);
        AccountDao accountDao = accountManager.daoService().getAccountDao();
        return accountDao.load(accountId);
    }

    // TODO Need to handle multi-account.
    public static Account getDefaultAccount(Context context) {
        AccountManager accountManager = AccountManager.getInstance(context);
        AccountDao accountDao = accountManager.daoService().getAccountDao();
        // Sorting by id descending with a limit of 1 gives the account with the highest id, or
        // null when there are none.
        List<Account> accounts = accountDao.queryBuilder().orderDesc(AccountDao.Properties.Id).limit(1).list();
        return accounts.size() > 0 ? accounts.get(0) : null;
    }

    public static CharSequence getFormattedConversationName(Context context, Pinable pinable) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // Target types other than these four get no flag, only the name.
        switch (pinable.getTargetType()) {
            case Premier:
                appendFlag(context, ssb, R.drawable.ic_conv_type_premier);
                break;

            case Channel:
                appendFlag(context, ssb, R.drawable.ic_conv_type_topic);
                break;

            case Group:
                appendFlag(context, ssb, R.drawable.ic_conv_type_group);
                break;

            case User:
                appendFlag(context, ssb, R.drawable.ic_conv_type_user);
                break;
        }

        ssb.append(pinable.getName());
        return ssb;
    }

    private static void appendFlag(Context context, SpannableStringBuilder ssb, @DrawableRes int flagRes) {
        ImageSpan pinFlag = new ImageSpan(context, flagRes, ImageSpan.ALIGN_BASELINE);
        // After the append the length is L, and the span covers [L-2, L-1), only the first
        // placeholder space. For an empty builder the span is [0, 1).
        ssb.append(PLACE_HOLDER)
           .setSpan(pinFlag, ssb.length() - PLACE_HOLDER.length(), ssb.length() - 1, 0);
    }

    public static void enterConversation(Context context, long conversationId, PinableTargetType targetType) {
        Intent intent = createConversationIntent(conversationId, targetType);
        context.startActivity(intent);
    }

    public static void enterThreadConversation(Context context, long conversationId, String sessionName) {
        Intent intent = createThreadConversationIntent(conversationId, sessionName);
        context.startActivity(intent);
    }

    public static void enterConversation(Context context, ConversationProfile conversationProfile) {
        Intent intent = createConversationIntent(conversationProfile);
        context.startActivity(intent);
    }

    /**
     * Builds a URL under view/conversations with the id as the last path segment, tagged with the
     * session name and the MailThread type.
     */
    public static Intent createThreadConversationIntent(long conversationId, String sessionName) {
        Uri.Builder builder = IntentUtilities.createActivityIntentUrlBuilder("view/conversations");
        builder.appendPath(String.valueOf(conversationId));
        IntentUtilities.attachSessionName(builder, sessionName);
        IntentUtilities.attachConversationType(builder, PinableTargetType.MailThread);
        return new Intent(Intent.ACTION_VIEW, builder.build());
    }

    public static Intent createConversationIntent(long conversationId, PinableTargetType targetType) {
        return createConversationViewIntent("view/conversations", conversationId, targetType);
    }

    /**
     * Same path as createConversationIntent, plus a notification view source so the opened screen
     * can tell where it was launched from.
     */
    public static Intent createConversationPendingIntent(long conversationId, PinableTargetType targetType) {
        Uri.Builder builder = IntentUtilities.createActivityIntentUrlBuilder("view/conversations");
        builder.appendPath(String.valueOf(conversationId));
        IntentUtilities.attachViewSource(builder, VIEW_SOURCE_NOTIFICATION);
        IntentUtilities.attachConversationType(builder, targetType);
        return new Intent(Intent.ACTION_VIEW, builder.build());
    }

    public static Intent createConversationIntent(ConversationProfile conversationProfile) {
        Intent intent = createConversationIntent(conversationProfile.id, conversationProfile.getTargetType());
        // The whole profile travels as an extra alongside the id and type already in the URL.
        intent.putExtra("profile_chat_profile", conversationProfile);
        return intent;
    }

    private static Intent createConversationViewIntent(String basePath, long conversationId, PinableTargetType targetType) {
        Uri.Builder builder = IntentUtilities.createActivityIntentUrlBuilder(basePath);
        builder.appendPath(String.valueOf(conversationId));
        IntentUtilities.attachConversationType(builder, targetType);
        return new Intent(Intent.ACTION_VIEW, builder.build());
    }

    /**
     * @return localized string resource for an XML attribute, or the raw attribute value if
     *         it isn't a resource reference
     */
    private static String getXmlAttribute(Context context, XmlResourceParser xml, String name) {
        int resId = xml.getAttributeResourceValue(null, name, 0);
        // A resource id of 0 means the attribute is a literal, so its raw value is returned;
        // otherwise the referenced string is looked up.
        return (resId == 0) ? xml.getAttributeValue(null, name) : context.getString(resId);
    }

    /**
     * Walks the XML events and compares each provider tag's id with domainPart. On a match it
     * builds an AccountProvider and returns it at the next provider end tag, so the first matching
     * entry wins. No match, or any exception, gives null, and the parser is closed in every case.
     */
    public static AccountProvider findProviderForServer(Context context, String domainPart,
                                                        int accountProviderResId) {
        XmlResourceParser xml = null;
        try {
            xml = context.getResources().getXml(accountProviderResId);
            int xmlEventType;
            AccountProvider matched = null;

            while ((xmlEventType = xml.next()) != XmlResourceParser.END_DOCUMENT) {
                if (xmlEventType == XmlResourceParser.START_TAG
                        && "provider".equals(xml.getName())) {
                    String id = getXmlAttribute(context, xml, "id");

                    try {
                        if (domainPart.equals(id)) {
                            AccountProvider provider = new AccountProvider();
                            provider.id = getXmlAttribute(context, xml, "id");
                            provider.accountServer = getXmlAttribute(context, xml, "accountServer");
                            provider.hostServer = getXmlAttribute(context, xml, "hostServer");

                            matched = provider;
                        }
                    } catch (IllegalArgumentException e) {
                        Log.d("AccountUtils",
                                "providers line: " + xml.getLineNumber() + "; Domain contains multiple globals");
                    }
                } else if (xmlEventType == XmlResourceParser.END_TAG
                        && "provider".equals(xml.getName())) {
                    // matched is never reset, so once set the first provider end tag returns it.
                    if (matched != null) {
                        return matched;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("AccountUtils", "Error while trying to load provider settings.", e);
        } finally {
            if (xml != null) {
                xml.close();
            }
        }
        return null;
    }

    /**
     * Validates port number in the given text field. An empty field is invalid.
     *
     * @param uiPort UI text field for port number.
     * @return {@code true} if the port number is valid; {@code false} otherwise.
     */
    public static boolean isPortFieldValid(TextView uiPort) {
        boolean result = false;
        CharSequence port = uiPort.getText();
        // Accepts 1 to 65535: "993" is valid, while "0", "65536", "-1", "abc" and an empty field
        // are not.
        if (!TextUtils.isEmpty(port)) {
            Integer portInt;
            try {
                portInt = Integer.parseInt(port.toString());
            } catch (NumberFormatException e) {
                return result;
            }
            if ((portInt > 0) && (portInt < 65536)) {
                result = true;
            }
        }
        return result;
    }

    public static boolean isServerNameValid(TextView uiServerField) {
        String serverName = uiServerField.getText().toString();
        return isServerNameValid(serverName);
    }

    /**
     * Validates the given server name. An empty name is invalid.
     */
    public static boolean isServerNameValid(String serverName) {
        serverName = serverName.trim();
        if (TextUtils.isEmpty(serverName)) {
            return false;
        } else {
            try {
                // Kind of ugly hack, to use URI's host/port parsing
                // Also, tolerate leading/trailing whitespace
                new URI("http", null, serverName, -1, null, null, null);
            } catch (URISyntaxException use) {
                return false;
            }
        }
        return true;
    }

    /**
     * Infer the server's name from the given domain and protocol prefixes
     *
     * @param domain domain name for the account
     * @param receiveUri prefix for the incoming server, or null for an outgoing server
     * @param sendUri prefix for the outgoing server
     * @return the domain itself, or the domain with the incoming or outgoing prefix in front.
     */
    public static String inferServerName(Context context, String domain,
                                         String receiveUri, String sendUri) {
        // Only the first label is lower-cased for comparison; the returned domain keeps its case.
        // For receiving, a domain whose first label is in smtp_host_prefixes or is "mail" is
        // returned as is, and any other gets the receive prefix: receiveUri "imap" with
        // "example.com" gives "imap.example.com". For sending, a known first label is replaced, so
        // a domain p.example.com whose label p is in the array gives sendUri plus ".example.com".
        // A "mail" label keeps the domain, and a domain with no dot just gets the prefix, so
        // "imap" with "localhost" gives "imap.localhost".
        int start = 0;
        int firstDotIndex = domain.indexOf('.');
        if (firstDotIndex != -1) {
            String host = domain.substring(0, firstDotIndex).toLowerCase();
            String[] hostPrefix = context.getResources().getStringArray(R.array.smtp_host_prefixes);
            boolean known = arrayContains(hostPrefix, host);
            boolean isMail = "mail".equals(host);
            if (receiveUri != null) {
                if (known || isMail) {
                    return domain;
                }
            } else if (known) {
                // replace the existing first label with the outgoing prefix
                start = firstDotIndex + 1;
            } else if (isMail) {
                return domain;
            }
        }
        return ((receiveUri != null) ? receiveUri : sendUri) + '.' + domain.substring(start);
    }

    public static boolean arrayContains(Object array[], Object obj) {
        return arrayIndex(array, obj) >= 0;
    }

    /**
     * Linear scan that returns the first index whose element equals obj, so with duplicates the
     * lowest index wins; -1 when absent.
     */
    public static int arrayIndex(Object array[], Object obj) {
        int i = 0;
        int count = array.length;
        while (i < count) {
            if (array[i].equals(obj)) {
                return i;
            }
            i++;
        }
        return -1;
    }
}
