package jcheck;

import java.io.IOException;

/**
 * チェッカーの親となる抽象クラスです。<br/>
 * <br/>
 * this abstract class is Parent of checker.
 */
public abstract class SomeChecker {

	/**
	 * Subclasses perform the check here and may fail with IOException.
	 */
	public abstract void check() throws IOException;
	
	public abstract int getErrorCode();

	public abstract String getErrorMessage();
	
	public abstract int getWarningNumber();

}
