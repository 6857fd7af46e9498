// Stand-in for GuicedEE's Pair: a mutable key and value with fluent setters.
package com.guicedee.guicedinjection.pairing;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class Pair<K, V> {
	private K key;
	private V value;

	public static <K, V> Pair<K, V> of(K key, V value) {
		return new Pair<>(key, value);
	}
}
