/*
 * Holds two values of independent types, set once by the constructor and read back through the two
 * getters.
 */
package alnevel.util;

/** Two values held together. */
public class Pair<T1, T2> {

	private T1 one;

	private T2 two;

	public Pair(T1 aOne, T2 aTwo) {

		one = aOne;

		two = aTwo;

	}

	public T1 getOne() {

		return one;

	}

	public T2 getTwo() {

		return two;

	}
}
