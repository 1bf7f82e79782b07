/*
 * Immutable base for requests carrying an id, an integer type, a payload and an extra string. Only
 * the id is required.
 */
package welrenex;

public abstract class GeneralRequest {
	private final String id;
	
	private final int type;
	
	private final String payload;

	private final String extra;
	
	
	public GeneralRequest(String id, int type, String payload,String extra) {
		// A null id is rejected at construction, so getId never returns null. payload and extra
		// may still be null.
		if(id==null){
			throw new NullPointerException("<GeneralRequest><1>, S cannot be null");
		}
		this.id = id;
		this.type = type;
		this.payload = payload;
		this.extra = extra;
	}
	
	public String getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public String getPayload() {
		return payload;
	}

	public String getExtra(){
		return this.extra;
	}
	
}
