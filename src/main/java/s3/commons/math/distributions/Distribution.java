package s3.commons.math.distributions;

import java.util.Random;

/**
 * Interface for all probability distributions.
 */

public interface Distribution<T> {
	public T sample();

	public T sample(Random random);
}
