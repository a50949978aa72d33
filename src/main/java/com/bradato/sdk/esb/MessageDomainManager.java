package com.bradato.sdk.esb;

/**
 * Tells a message's domain and names the queues of a domain: the queue of a domain is the
 * endpoint's name followed by {@value #DOMAIN_SEPARATOR} and the domain's name.
 */
public final class MessageDomainManager {

    /**
     * The only instance, since the constructor is private.
     */
    public static final MessageDomainManager instance = new MessageDomainManager();

    /** The message property that names a message's domain. */
    public static final String MESSAGE_DOMAIN_PROPERTY = "bradato.message.domain";

    /** Separates an endpoint name from its domain; allowed in host names. */
    public static final String DOMAIN_SEPARATOR = "--";

    private MessageDomainManager() {
    }

    /**
     * @return the domain of the message, or null for the default domain
     */
    public String getMessageDomain(PlatformMessage msg) {
        Object domain = msg == null ? null : msg.getProperty(MESSAGE_DOMAIN_PROPERTY);
        // An empty property counts as the default domain; values of other types are read through
        // toString.
        return domain == null || domain.toString().length() == 0 ? null : domain.toString();
    }

    /**
     * @return the endpoint name with the domain added; unchanged for the default (null) domain
     */
    public String addDomainSuffix(String domain, String uri) {
        if (domain == null || domain.length() == 0 || uri == null) {
            return uri;
        }
        // Example: domain "bulk" on "receiver" gives "receiver--bulk".
        return uri + DOMAIN_SEPARATOR + domain;
    }

    /**
     * Splits an endpoint name into its domain and its name without the domain.
     *
     * @return {domain or null, name}
     */
    public String[] parseUri(String name) {
        if (name == null) {
            return new String[] {null, null};
        }
        // The last separator counts: "a--b--c" gives domain "c" and name "a--b". A separator at
        // the very start or end means no domain, so "--bulk" stays a plain name.
        int i = name.lastIndexOf(DOMAIN_SEPARATOR);
        if (i <= 0 || i + DOMAIN_SEPARATOR.length() >= name.length()) {
            return new String[] {null, name};
        }
        return new String[] {name.substring(i + DOMAIN_SEPARATOR.length()), name.substring(0, i)};
    }
}
