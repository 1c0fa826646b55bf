package stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the build tool's part: seals a download link for one package and signer as a
 * "mobsik-link-v2" envelope. PayloadLoader.decryptDownloadLink is the only opener.
 * Run: java stubs/java/stubs/LinkSealer.java PURPOSE PACKAGE URL
 */
public final class LinkSealer {
    public static final String KEYSTORE = "stubs/signing/signer.p12";

    /** The stand-in signer's certificate, the one the loader and the Core are signed with. */
    public static byte[] certificate() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(KEYSTORE)) {
            store.load(input, "android".toCharArray());
        }
        return store.getCertificate("signer").getEncoded();
    }

    public static String seal(String purpose, String packageName, byte[] certificate, String url) throws Exception {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[16];
        byte[] iv = new byte[12];
        random.nextBytes(salt);
        random.nextBytes(iv);
        ByteArrayOutputStream transcript = new ByteArrayOutputStream();
        transcript.write(("mobsik-direct-link-v2\u0000" + purpose + '\u0000' + packageName + '\u0000')
                .getBytes(StandardCharsets.UTF_8));
        transcript.write(MessageDigest.getInstance("SHA-256").digest(certificate));
        transcript.write(salt);
        transcript.write(new byte[32]);
        byte[] key = MessageDigest.getInstance("SHA-256").digest(transcript.toByteArray());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        ByteArrayOutputStream sealed = new ByteArrayOutputStream();
        sealed.write(iv);
        sealed.write(cipher.doFinal(url.getBytes(StandardCharsets.UTF_8)));
        Base64.Encoder base64 = Base64.getEncoder();
        return "{\"format\": \"mobsik-link-v2\", \"purpose\": \"" + purpose + "\", \"salt\": \""
                + base64.encodeToString(salt) + "\", \"sealed\": \"" + base64.encodeToString(sealed.toByteArray()) + "\"}";
    }

    public static void main(String[] args) throws Exception {
        System.out.println(seal(args[0], args[1], certificate(), args[2]));
    }
}
