/*
 * Ignores its input in both directions: deserialize always returns a fresh ConfigUpdateJob, and
 * serialize always returns the fixed string "hello".
 */
package welrenex;

public class DummyConverter implements Converter {

    public ConfigUpdateJob deserialize(String json) {
        return new ConfigUpdateJob();
    }

    @Override
    public Object serialize(Object from) {
        return serialize((ConfigUpdateJob) from);
    }

    public String serialize(ConfigUpdateJob value) {
        return "hello";
    }

    @Override
    public Object deserialize(Object from) {
        return deserialize((String) from);
    }

}
