package co.evmetec.sdk.repository;

/**
 * Holds no state; the constructor arguments are ignored.
 */
public class StringWrapper {

    public StringWrapper(String str) {

    }

    public StringWrapper(String str, int number) {
        this(str);
        Integer n = number;
    }

}
