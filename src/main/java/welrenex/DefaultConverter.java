/*
 * Turns any key into text for store names and returns stored text unchanged. A null key becomes
 * the text "null".
 */
package welrenex;

/**
 * A store key to its text (String.valueOf), e.g. the Long 4 to "4"; text reads back as itself.
 */
public class DefaultConverter implements Converter<String, Object> {

    @Override
    public String serialize(Object value) {
        return String.valueOf(value);
    }

    @Override
    public Object deserialize(String stored) {
        return stored;
    }
}
