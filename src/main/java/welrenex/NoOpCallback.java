/*
 * Callback that ignores its input and returns null; PlayerSetupTask passes it to VideoRenderer.
 */
package welrenex;

final class NoOpCallback implements Callback2<Void, Void> {
	final PlayerSetupTask setup;
	NoOpCallback(PlayerSetupTask setup) {
		super();
		this.setup = setup;
	}
	@Override
	public Void call(Void p) {
		return null;
	}
}
