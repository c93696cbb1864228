/*
 * Creates a new SSH host key pair of type ECDSA, Ed25519 or RSA and stores it for the server. Each
 * public generator first checks the requested key size and builds a date-based comment. It then
 * generates the key pair and hands it to writePrivateKey. writePrivateKey stores the private key
 * in OpenSSH format in a file that must not yet exist, then makes that file read-only. The comment
 * is returned so the caller can log or show it.
 */
package org.evdevia.osgi.gogo.ssh;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.i2p.crypto.eddsa.spec.EdDSAGenParameterSpec;

import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides methods for generating commonly used host keys.
 * <p>
 * Therefore, this class is used to auto-generate a host key for use in the 
 * SSH server.
 * </p>
 */
public abstract class HostKeyGenerator {
    private static final Logger log = LoggerFactory.getLogger(HostKeyGenerator.class);
    
    /**
     * Produces "gogo-ssh-" followed by eight digits (year, month, day in the default time zone).
     * The SimpleDateFormat is created per call because that class is not thread-safe.
     */
    protected static String makeComment() {
        DateFormat df = new SimpleDateFormat("yyyyMMdd");
        return "gogo-ssh-" + df.format(new Date());
    }

    protected static void writePrivateKey(KeyPair kp, String comment, Path file) throws Exception {
        OpenSSHKeyPairResourceWriter keyPairWriter = new OpenSSHKeyPairResourceWriter();
        // CREATE_NEW makes the write fail if the file already exists, so an existing host key is
        // never overwritten. The stream is closed by try-with-resources before the permissions are
        // changed.
        try (OutputStream out = Files.newOutputStream(file, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
            // No encryption context is given, so the private key is not protected by a passphrase.
            keyPairWriter.writePrivateKey(kp, comment, null, out);
        }
        PosixFileAttributeView posix = Files.getFileAttributeView(file, PosixFileAttributeView.class);
        if (posix != null) {
            // The owner and group may only read the file, others get no access, and nobody keeps
            // write permission.
            posix.setPermissions(PosixFilePermissions.fromString("r--r-----"));
        } else {
            // Used on file systems without POSIX attributes. If neither view is available, the
            // file keeps its default permissions.
            DosFileAttributeView dos = Files.getFileAttributeView(file, DosFileAttributeView.class);
            if (dos != null) {
                dos.setReadOnly(true);
            }
        }
    }
    
    /**
     * Generate an ECDSA host key.
     * @param file The file to write the key to.
     * @param keySize Allowed values are 256, 384, or 521
     * @return The key comment.
     * @throws Exception If the key cannot be generated or written.
     */
    public static String generateECDSAHostKey(Path file, int keySize) throws Exception {
        String comment = makeComment();
        String algorithm;
        // Maps the bit size to a named NIST curve, e.g. 384 becomes secp384r1. Any other value,
        // such as 512, is rejected before any key material is created.
        switch (keySize) {
        case 256:
            algorithm = "secp256r1";
            break;
        case 384:
            algorithm = "secp384r1";
            break;
        case 521:
            algorithm = "secp521r1";
            break;
        default:
            throw new IllegalArgumentException("EC key size [" + keySize + "] is not in the set {256, 384, 521}.");
        }
        
        log.info("Generating [{}] ECDSA host key with comment [{}]...", algorithm, comment);
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec(algorithm));
        KeyPair kp = kpg.generateKeyPair();
        
        log.info("Writing ECDSA host key with comment [{}] to [{}].", comment, file);
        writePrivateKey(kp, comment, file);
        return comment;
    }

    public static String generateEdDSAHostKey(Path file, int keySize) throws Exception {
        String comment = makeComment();
        String algorithm;
        // Only 256 is accepted, and it selects the Ed25519 curve.
        switch (keySize) {
        case 256:
            algorithm = "Ed25519";
            break;
        default:
            throw new IllegalArgumentException("EdEC key size [" + keySize + "] is not 256.");
        }
        
        log.info("Generating [{}] ECDSA host key with comment [{}]...", algorithm, comment);
        // Asks specifically for the provider registered under the name "EdDSA". If that provider
        // is not installed, getInstance throws NoSuchProviderException.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EdDSA", "EdDSA");
        kpg.initialize(new EdDSAGenParameterSpec(algorithm));
        KeyPair kp = kpg.generateKeyPair();
        
        log.info("Writing EdDSA host key with comment [{}] to [{}].", comment, file);
        writePrivateKey(kp, comment, file);
        return comment;
    }

    public static String generateRSAHostKey(Path file, int keySize) throws Exception {
        // Both bounds are inclusive, so 2048 and 8192 pass and 1024 is rejected. The check runs
        // before the comment is built or any key is generated.
        if (keySize < 2048 || keySize > 8192) {
            throw new IllegalArgumentException("RSA key size [" + keySize + "] is not in the range [2048, 8192].");
        }

        String comment = makeComment();
        
        log.info("Generating RSA-{} host key with comment [{}]...", keySize, comment);
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        // initialize(int) sets only the modulus length, leaving the public exponent to the
        // provider's default.
        kpg.initialize(keySize);
        KeyPair kp = kpg.generateKeyPair();
        
        log.info("Writing RSA host key with comment [{}] to [{}].", comment, file);
        writePrivateKey(kp, comment, file);
        return comment;
    }
}
