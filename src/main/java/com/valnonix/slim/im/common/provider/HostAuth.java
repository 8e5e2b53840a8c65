package com.valnonix.slim.im.common.provider;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Mail server address persisted by HostAuthDao in table HOST_AUTH. The flags hold the security
 * type: 1 SSL, 2 TLS, 8 STARTTLS, 0 none.
 */
public class HostAuth {

    public static final int FLAG_NONE = 0;
    public static final int FLAG_SSL = 1;
    public static final int FLAG_TLS = 2;
    public static final int FLAG_STARTTLS = 8;

    private Long id;
    private String address;
    private Integer port;
    /** one of the security flags defined above */
    private Integer flags;

    public HostAuth() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Integer getFlags() {
        return flags;
    }

    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    /**
     * The name MailboxProfileDeserializer reads back: "ssl", "tls", "starttls", or "none".
     */
    public String getSecureTypeString() {
        int value = (flags == null) ? FLAG_NONE : flags;
        if ((value & FLAG_SSL) == FLAG_SSL) {
            return "ssl";
        } else if ((value & FLAG_TLS) == FLAG_TLS) {
            return "tls";
        } else if ((value & FLAG_STARTTLS) == FLAG_STARTTLS) {
            return "starttls";
        }
        return "none";
    }

    /**
     * Reads a provider URI such as "imap+ssl+://imap.example.com" or "smtp+starttls://host:587".
     * The scheme is protocol[+security[+...]]; without a port the protocol's usual one is taken.
     */
    public static void setHostAuthFromString(HostAuth auth, String uriString) throws URISyntaxException {
        final URI uri = new URI(uriString);
        final String scheme = uri.getScheme();
        if (scheme == null || uri.getHost() == null) {
            throw new URISyntaxException(uriString, "Scheme and host are required");
        }

        final String[] schemeParts = scheme.split("\\+");
        final String protocol = schemeParts[0];
        int flags = FLAG_NONE;
        if (schemeParts.length > 1) {
            switch (schemeParts[1]) {
                case "ssl":
                    flags = FLAG_SSL;
                    break;
                case "tls":
                    flags = FLAG_TLS;
                    break;
                case "starttls":
                    flags = FLAG_STARTTLS;
                    break;
            }
        }

        int port = uri.getPort();
        if (port == -1) {
            if ("smtp".equals(protocol)) {
                port = (flags == FLAG_SSL) ? 465 : (flags == FLAG_NONE ? 25 : 587);
            } else {
                port = (flags == FLAG_SSL) ? 993 : 143;
            }
        }

        // The local provider's server on 127.0.0.1 may listen elsewhere than its template says: the settings
        // slim.mail.imap.port and slim.mail.smtp.port move it (the tests run GreenMail on free ports).
        if ("127.0.0.1".equals(uri.getHost())) {
            port = Integer.getInteger("slim.mail." + protocol + ".port", port);
        }
        auth.setAddress(uri.getHost());
        auth.setPort(port);
        auth.setFlags(flags);
    }
}
