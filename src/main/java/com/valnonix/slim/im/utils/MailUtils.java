/*
 * Looks up mail server settings for an email domain in an XML resource of provider entries.
 * findProviderForDomain walks the parser, tests each provider's domain attribute with
 * matchProvider, fills a MailProvider from the first match and its incoming and outgoing child
 * tags, and returns it at that provider's end tag. Patterns are compared label by label, where a
 * label of * matches any label and ? matches any single character. Attribute values may be
 * literals or string resource references.
 */
package com.valnonix.slim.im.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.valnonix.slim.R;
import com.valnonix.slim.im.models.MailProvider;

public class MailUtils {
    private static final String WILD_STRING = "*";
    private static final char WILD_CHARACTER = '?';
    private static final String DOMAIN_SEPARATOR = "\\.";

    /**
     * Get mail provider for a given domain.
     *
     * @param context Used to load the mail provider file.
     * @param domain The domain name to find a provider for. IE: gmail.com
     * @return Mail provider record.
     */
    public static MailProvider findProviderForDomain(
        Context context, String domain) {
        int resId = R.xml.mail_providers;
        return findProviderForDomain(context, domain, resId);
    }

    /**
     * Package-visible overload that takes the resource id, so a different provider file can be
     * supplied.
     */
    static MailProvider findProviderForDomain(
        Context context, String domain, int resId) {
        XmlResourceParser xml = null;
        try {
            xml = context.getResources().getXml(resId);
            // Holds the provider being filled; incoming and outgoing tags are applied only while
            // it is non-null, that is, after a matching provider tag.
            MailProvider mProvider = null;

            while (true) {
                int xmlEventType = xml.next();
                if (xmlEventType == XmlResourceParser.END_DOCUMENT) {
                    break;
                } else if (xmlEventType == XmlResourceParser.START_TAG &&
                           "provider".equals(xml.getName())) {

                    String providerDomain = getXmlAttribute(context, xml, "domain");

                    try {
                        if (matchProvider(domain, providerDomain)) {
                            mProvider = new MailProvider();

                            mProvider.id = getXmlAttribute(context, xml, "id");
                            mProvider.label = getXmlAttribute(context, xml, "label");
                            // Stores the caller's domain lowercased, not the pattern, so a match
                            // against *.com still records the real domain.
                            mProvider.domain = domain.toLowerCase();
                            mProvider.note = getXmlAttribute(context, xml, "note");
                        }
                    } catch (IllegalArgumentException e) {
                        System.out.println("providers line: " + xml.getLineNumber() + "; Domain contains multiple globals");
                    }

                } else if (xmlEventType == XmlResourceParser.START_TAG &&
                           "incoming".equals(xml.getName()) &&
                           mProvider != null) {
                    mProvider.incomingUriTemplate = getXmlAttribute(context, xml, "uri");
                    mProvider.incomingUsernameTemplate = getXmlAttribute(context, xml, "username");
                } else if (xmlEventType == XmlResourceParser.START_TAG &&
                           "outgoing".equals(xml.getName()) &&
                           mProvider != null) {
                    mProvider.outgoingUriTemplate = getXmlAttribute(context, xml, "uri");
                    mProvider.outgoingUsernameTemplate = getXmlAttribute(context, xml, "username");
                } else if (xmlEventType == XmlResourceParser.END_TAG &&
                           "provider".equals(xml.getName()) &&
                           mProvider != null) {
                    // Returns at the first matching provider's end tag and examines no later
                    // entries, so file order decides between overlapping patterns.
                    return mProvider;
                }
            }
        } catch (Exception e) {
            // Any parse or resource failure is printed and falls through to return null, just as
            // when no provider matches.
            System.out.println("Error while trying to load provider settings: " + e);
        } finally {
            if (xml != null) {
                xml.close();
            }
        }
        return null;
    }

    public static boolean matchProvider(String domain, String providerDomainTest) {
        boolean match = false;
        // Label counts must be equal: gmail.com matches *.com, but mail.gmail.com does not. Each
        // label pair is lowercased, then * or the single-character wildcard comparison must
        // succeed, and the first failing label ends the loop.
        String [] domainSplit = domain.split(DOMAIN_SEPARATOR);
        String [] providerDomainSplit = providerDomainTest.split(DOMAIN_SEPARATOR);

        if (domainSplit.length == providerDomainSplit.length) {
            match = true;
            for (int i = 0; i < domainSplit.length; ++i) {
                String domainString = domainSplit[i].toLowerCase();
                String providerDomainString = providerDomainSplit[i].toLowerCase();
                if (providerDomainString.equals(WILD_STRING) ||
                    matchWithWildcards(domainString, providerDomainString)) {
                    match = true;
                } else {
                    match = false;
                    break;
                }
            }
        }
        return match;
    }

    private static boolean matchWithWildcards(String domainString, String providerDomainString) {
        boolean match = false;
        int providerStringLength = providerDomainString.length();

        // Lengths must be equal, so ? stands for exactly one character: "gm?il" matches "gmail"
        // but not "gmal". The comparison is case-sensitive; matchProvider lowercases both labels
        // first.
        if (domainString.length() == providerStringLength) {
            match = true;
            for (int i = 0; i < providerStringLength; ++i) {
                char domainChar = domainString.charAt(i);
                char providerDomainChar = providerDomainString.charAt(i);

                if (domainChar == providerDomainChar || providerDomainChar == WILD_CHARACTER) {
                    match = true;
                } else {
                    match = false;
                    break;
                }
            }
        }

        return match;
    }

    private static String getXmlAttribute(Context context, XmlResourceParser xml, String name) {
        // A reference such as @string/x gives a nonzero id and its localized string; a plain
        // attribute gives 0, so the raw value is returned, or null when the attribute is absent.
        int resId = xml.getAttributeResourceValue(null, name, 0);
        return (resId == 0) ? xml.getAttributeValue(null, name) : context.getString(resId);
    }
}
