/**
 * Wraps another result listener so the controller shows progress on start and hides it on finish
 * or error, then forwards each event; with no next listener, errors go to the controller's
 * showError.
 */
final class ChainedListener implements ResultListener {
	private final AppController controller;
	private final ResultListener nextListener;
	
	public ChainedListener(AppController theController, ResultListener theNext) {
		controller = theController;
		nextListener = theNext;
	}

	public final void onFinish() {
		controller.hideProgress();
		if (nextListener != null)
			nextListener.onFinish();
	}
	
	public final void onError(Exception error) {
		controller.hideProgress();
		if (nextListener != null) {
			nextListener.onError(error);
		} else {
			controller.showError(error);
		}
	}
	
	public final void onStart() {
		controller.showProgress();	
		if (nextListener != null)
			nextListener.onStart();
	}
}
