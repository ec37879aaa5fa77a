/*
 * Holds raw audio bytes in one public, mutable field.
 */
package soundfile;

public class AudioData {
    public byte[] bytes;

    /**
     * Stores the caller's array itself, so outside changes show through.
     */
    public AudioData(final byte[] bytes) {
        this.bytes = bytes;
    }
}
