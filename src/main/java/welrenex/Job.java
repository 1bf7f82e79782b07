/*
 * Empty serializable base for the analytics jobs LogImpressionRunner sends.
 */
package welrenex;

import java.io.Serializable;

public abstract class Job implements Serializable {
	private static final long serialVersionUID = 7105264760999384523L;
}
