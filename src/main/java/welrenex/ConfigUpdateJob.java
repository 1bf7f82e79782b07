package welrenex;

import java.io.Serializable;

/**
 * Contains job information for updating the on device config.
 * It is used by the UpdateConfigRunner, whose queue is stored on the file system.
 */
public class ConfigUpdateJob implements
		Serializable {
	private static final long serialVersionUID = 4759403049936792257L;
	private final ClientConfig response;
	
	/**
	 * A null response makes UpdateConfigRunner fetch config from the server instead of applying
	 * it.
	 */
	public ConfigUpdateJob() {
		this.response = null;
	}
	
	public ConfigUpdateJob(ClientConfig response) {
		this.response = response;
	}

	public ClientConfig getResponse() {
		return response;
	}
}
