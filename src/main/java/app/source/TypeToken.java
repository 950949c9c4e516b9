/*
 * Empty generic marker interface that carries only its type parameter E.
 */
package app.source;

public interface TypeToken<E> {
}
