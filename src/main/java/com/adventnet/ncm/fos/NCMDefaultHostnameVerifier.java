/*
 * Accepts a TLS peer only when the distinguished name of the session's peer principal has a CN
 * equal, ignoring case, to one fixed host name. verify turns any failure, such as an unverified
 * peer or an unparsable name, into a logged rejection rather than an exception.
 */
package com.adventnet.ncm.fos;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class NCMDefaultHostnameVerifier implements HostnameVerifier {

    private static Logger logger = Logger.getLogger(NCMDefaultHostnameVerifier.class.getName());
    @Override
    public boolean verify(String urlHostName, SSLSession session) {
        boolean result = false;
        try {
            // Getting Principle CN name of the SSLSession object
            String nameOfSession = session.getPeerPrincipal().getName();
            // checking whether principle name has the expected CN
            if (hasExpectedCommonName(nameOfSession)) {
                result = true;
            } else {
                logger.log(Level.INFO, " CN of the SSLSession object doesn't match with portal.sample.example");
            }
        } catch (Exception exp) {
            logger.log(Level.INFO, " Exception when reading SSLSession object " + exp);
        }
        return result;
    }

    private static boolean hasExpectedCommonName(String principalName) throws Exception {
        // Every RDN of the parsed name is checked, so a matching CN anywhere in the name is
        // enough. A name that cannot be parsed throws, and verify treats that as a rejection.
        for (Rdn rdn : new LdapName(principalName).getRdns()) {
            if ("CN".equalsIgnoreCase(rdn.getType())
                    && "portal.sample.example".equalsIgnoreCase(String.valueOf(rdn.getValue()))) {
                return true;
            }
        }
        return false;
    }
}
