/*
 * Unchecked wrapper so DAO methods and lambdas can pass on SQL and I/O failures, built from either
 * a message or a cause.
 */
package spry.qlc.dao;

public class DaoException extends RuntimeException {

    public DaoException(String message) {
        super(message);
    }

    public DaoException(Exception exc){
    	super(exc);
    }
}
