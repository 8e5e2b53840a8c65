package com.valnonix.slim.mail;

/**
 * What a ContactInfoSource knows about one email address. Nothing reads its contents yet, so it
 * carries none.
 */
public class ContactInfo {
}
