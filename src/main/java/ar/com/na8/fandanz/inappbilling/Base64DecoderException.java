package ar.com.na8.fandanz.inappbilling;

/**
 * Exception thrown when encountering an invalid Base64 input character.
 *
 */
public class Base64DecoderException extends Exception {


    public Base64DecoderException() {
        super();
    }
    /**
     * @param s a message string
     */
    public Base64DecoderException(final String s) {
        // The message becomes this exception's getMessage text.
        super(s);
    }
}
