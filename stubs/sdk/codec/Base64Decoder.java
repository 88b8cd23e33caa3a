// Stand-in for the codec library's Base64Decoder (not served): hands on to java.util.Base64.
package codec;

import java.util.Base64;

public class Base64Decoder {
    public byte[] decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
