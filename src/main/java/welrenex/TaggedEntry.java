package welrenex;

/**
 * A GeneralRequest that also carries a tag string, stored unchanged.
 */
public class TaggedEntry extends GeneralRequest {

	private final String tag;

	public TaggedEntry(String schemaName, int weight, String schema,
			String logId, String tag) {
		super(schemaName, weight, schema, logId);
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

}
