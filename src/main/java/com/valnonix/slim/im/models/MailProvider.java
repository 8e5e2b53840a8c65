package com.valnonix.slim.im.models;

/**
 * One provider entry of R.xml.mail_providers, filled in field by field by MailUtils. The uri
 * templates have the form HostAuth.setHostAuthFromString reads, e.g. "imap+ssl+://imap.qq.com:993".
 */
public class MailProvider {
    public String id;
    public String label;
    public String domain;
    public String note;
    public String incomingUriTemplate;
    public String incomingUsernameTemplate;
    public String outgoingUriTemplate;
    public String outgoingUsernameTemplate;
}
