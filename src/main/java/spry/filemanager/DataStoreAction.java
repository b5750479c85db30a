package spry.filemanager;

import java.util.function.Consumer;

// Pairs a target object with an action to run on it.
class DataStoreAction<T> {
	public T target = null;
	public Consumer<T> action = null;
}
