package spry.qlc.dao;

import java.util.List;
import java.util.Optional;

public interface Dao<T> {
	public Optional<T> get(long id);

	public List<T> getAll();

	/**
	 * Saves the entity to the database
	 * @param t
	 * @return True if saved successfully, false if it was not stored
	 */
	public boolean save(T t);

	public void delete(T t);
	
	void createTable();
}
