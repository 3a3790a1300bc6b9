package co.evmetec.sdk;

/**
 * Cipher of the SDK's hidden string resources (the hopenc_* strings). Their decoding is not part
 * of this build: decode hands the stored text on unchanged.
 */
public class ResourceCipher {

    public String decode(String text) {
        return text;
    }
}
