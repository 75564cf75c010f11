/*
 * Builds an alias table from non-negative weights, so each draw costs one uniform column pick and
 * one coin flip. Every constructor passes items and weights to initialize, which normalizes the
 * weights, scales them by the item count and pairs under-full columns with over-full ones. sample
 * then reads the two tables built there, using either the stored Random or one passed in. The item
 * list is copied, so later changes to the caller's list do not affect draws.
 */
package s3.commons.math.distributions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;

public class AliasDistribution<T> implements DiscreteDistribution<T> {

	private Random random;
	private double[] probabilityTable;
	private int[] aliasTable;
	private List<T> items;

	public AliasDistribution(Map<T, ? extends Number> distribution) {
		this(distribution, new Random());
	}

	public AliasDistribution(Map<T, ? extends Number> distribution, Random random) {
		List<T> items = new ArrayList<T>();
		List<Number> weights = new ArrayList<Number>();

		// Map iteration order fixes the item order, which decides the column each item gets.
		for (Map.Entry<T, ? extends Number> x : distribution.entrySet()) {
			items.add(x.getKey());
			weights.add(x.getValue());
		}
		initialize(items, weights, random);
	}

	public AliasDistribution(List<T> items, List<? extends Number> weights) {
		initialize(items, weights, new Random());
	}

	public AliasDistribution(List<T> items, List<? extends Number> weights, Random random) {
		initialize(items, weights, random);
	}

	private void initialize(List<T> items, List<? extends Number> weights, Random random) {

		if (items.size() != weights.size()) {
			throw new IllegalArgumentException("Items and weights must have the same number of elements");
		}

		this.random = random;

		final int n = items.size();
		
		// normalize probabilities
		double weightSum = 0;
		for (Number weight : weights) {
			if (weight.doubleValue() < 0) {
				throw new IllegalArgumentException("Probabilities cannot be negative");
			}
			weightSum += weight.doubleValue();
		}
		// An empty item list also fails here, because its weight sum is zero.
		if (weightSum == 0) {
			throw new IllegalArgumentException("The sum of the weights must be non-zero");
		}
		
		double[] probabilities = new double[n];
		for (int i = 0; i < n; i++) {
			probabilities[i] = weights.get(i).doubleValue() / weightSum;
		}
		
		probabilityTable = new double[n];
		aliasTable = new int[n];
		this.items = new ArrayList<T>(items);

		Stack<Integer> below = new Stack<Integer>();
		Stack<Integer> above = new Stack<Integer>();

		for (int i = 0; i < n; i++) {
			// Scaling by n makes the average column height 1; for example, weights 1 and 3 give
			// heights 0.5 and 1.5.
			probabilityTable[i] = n * probabilities[i];
			if (probabilityTable[i] < 1) {
				below.push(i);
			}
			else {
				above.push(i);
			}
		}

		while (!below.isEmpty() && !above.isEmpty()) {
			int under = below.pop();
			int over = above.pop();
			
			aliasTable[under] = over;
			// The over-full column gives up the space the under-full one lacks; in the example,
			// column 1 drops from 1.5 to 1.0 and is pushed back onto above.
			probabilityTable[over] -= 1 - probabilityTable[under];
	
			if (probabilityTable[over] < 1) {
				below.push(over);
			}
			else {
				above.push(over);
			}
		}		
	}

	public T sample() {
		return sample(this.random);
	}

	public T sample(Random random) {
		final int n = this.probabilityTable.length;
		final int i = random.nextInt(n);
		
		// Column i keeps its own item with chance probabilityTable[i] and otherwise yields its
		// alias; in the example, item 0 is drawn with chance 0.5 × 0.5 = 0.25.
		if (random.nextDouble() < this.probabilityTable[i]) {
			return items.get(i);
		}
		else {
			return items.get(this.aliasTable[i]);
		}
	}

	public Collection<T> values() {
		return new ArrayList<T>(items);
	}
}
