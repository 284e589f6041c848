/*
 * Functional test of whether a value of one type matches a value of another type.
 */
package cz.nn.common.basic.remap;

@FunctionalInterface
public interface Equator<T, R> {

	boolean isEqual(T t, R r);
}
