/*
 * Converts a LinkedList of Long to and from bytes holding comma-separated decimal text, used to
 * store queue key lists. Both directions use the platform default charset.
 */
package welrenex;

import java.util.LinkedList;

public class LongListSerializer implements Converter {

    @Override
    public Object serialize(Object arg) {
        
        return serialize((LinkedList<Long>) arg);
    }
    
    public LinkedList<Long> deserialize(byte[] arg0) {
        LinkedList<Long> result;
        // Null, empty or all-whitespace input gives an empty list, matching serialize's output for
        // an empty list.
        if (arg0 == null || arg0.length == 0) {
            result = new LinkedList<Long>();
        } else {
            String longs = new String(arg0);
            if (longs.trim().equals("")) {
                result = new LinkedList<Long>();
            } else {
                // Example: bytes "4,9" give [4, 9]. Any piece that is not a plain long, such as "
                // 9", throws NumberFormatException.
                String[] vals = longs.split(",");
                LinkedList<Long> res2 = new LinkedList<Long>();
                for (String v : vals) {
                    res2.add(Long.parseLong(v));
                }
                result = res2;
            }
        }
        return result;
    }

    public byte[] serialize(LinkedList<Long> arg0) {
        return StringUtils.join(arg0, ",").getBytes();
    }

	@Override
	public Object deserialize(Object arg0) {
		return deserialize((byte[]) arg0);
	}

}
