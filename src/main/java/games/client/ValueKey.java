/*
 * The key an AbstractValue hands its equals, hashCode and toString to; implementations give it
 * value semantics.
 */
package games.client;

public interface ValueKey {
}
