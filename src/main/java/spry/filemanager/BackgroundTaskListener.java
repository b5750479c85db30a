package spry.filemanager;

/**
 * This interface allows a class to be notified when background tasks are finished
 */
public interface BackgroundTaskListener {
	public void notifyUpdatesAreFinished();
}
