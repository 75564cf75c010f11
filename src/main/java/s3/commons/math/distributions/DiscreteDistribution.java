package s3.commons.math.distributions;

import java.util.Collection;

/**
 * Interface for all discrete probability distributions.
 */

public interface DiscreteDistribution<T> extends Distribution<T> {
	public Collection<T> values();
}
