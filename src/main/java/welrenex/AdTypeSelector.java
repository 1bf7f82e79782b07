/*
 * Chooses an immediate or a deferred ad type for a placement. selectType returns ImmediateAdType
 * only when isDebug is true, the placement is AFTER_EXIT_BACK, AFTER_EXIT_HOME, INTERSTITIAL or
 * BANNER, and the show policy delay is 0. Every other case, including any call while isDebug is
 * false, yields DeferredAdType.
 */
package welrenex;

public class AdTypeSelector {
	private final ShowPolicy timingConfig;
	private final AppEnvironment context;

	public static class AdType {

	}

	public static class ImmediateAdType extends AdType {
	}

	public static class DeferredAdType extends AdType {
	}

	public AdTypeSelector(AppEnvironment context, ShowPolicy cfg) {
		this.timingConfig = cfg;
		this.context = context;
	}

	public AdType selectType(PlacementType format) {
		AdType type;
		if (context.isDebug()) {
			boolean immediate = false;
			switch (format) {
			case AFTER_EXIT_BACK:
			case AFTER_EXIT_HOME:
			case INTERSTITIAL:
				if (timingConfig.getDelay() == 0) {
					immediate = true;
				}
				break;
			case BANNER:
				if (timingConfig.getDelay() == 0) {
					immediate = true;
				}
				break;
			default:
				break;
			}

			if (immediate) {
				type = new ImmediateAdType();
			} else {
				type = new DeferredAdType();
			}
		} else {
			type = new DeferredAdType();
		}
		return type;
	}
}
