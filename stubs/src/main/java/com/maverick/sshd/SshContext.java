// Stand-in for the SSH server library's context: the ciphers, key exchanges, MACs and public key
// types that the SSH server (Apache SSHD) supports, optionally only the FIPS-approved ones.
package com.maverick.sshd;

import com.maverick.ssh.SshException;
import com.maverick.ssh.components.ComponentFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.OptionalFeature;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;

public class SshContext {

    private boolean fips;

    public SshContext() throws IOException, SshException {
    }

    /** Keeps only AES ciphers, SHA-2 MACs, NIST-curve or large-group key exchanges and RSA-SHA2/ECDSA keys. */
    public void enableFIPSMode() {
        fips = true;
    }

    public ComponentFactory supportedCiphersSC() {
        return factory(BuiltinCiphers.VALUES, "aes");
    }

    public ComponentFactory supportedKeyExchanges() {
        return factory(BuiltinDHFactories.VALUES, "ecdh-sha2-nistp|group14-sha256|group16|group18");
    }

    public ComponentFactory supportedMacsSC() {
        return factory(BuiltinMacs.VALUES, "hmac-sha2");
    }

    public ComponentFactory supportedPublicKeys() {
        return factory(BuiltinSignatures.VALUES, "rsa-sha2|ecdsa-sha2-nistp");
    }

    private ComponentFactory factory(Collection<? extends NamedResource> all, String fipsPattern) {
        List<String> names = new ArrayList<String>();
        for (NamedResource factory : all) {
            boolean supported = !(factory instanceof OptionalFeature) || ((OptionalFeature) factory).isSupported();
            if (supported && !"none".equals(factory.getName())
                    && (!fips || java.util.regex.Pattern.compile(fipsPattern).matcher(factory.getName()).find())) {
                names.add(factory.getName());
            }
        }
        return new ComponentFactory(names);
    }
}
