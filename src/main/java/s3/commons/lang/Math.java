package s3.commons.lang;

public class Math {
  /**
   * This computes the cdf formed from n bernoulli trials with success 
   * rate probability, cdf[0] is the probability of success == 0, cdf[1] is the probability of success <= 1 and so on...
   * cdf[n] is the probability of success <= n
   */
  public static double[] binomialCdf(int nPermutations, double probability) {
    double[] coeff = new double[nPermutations + 1];
    for (int r = 0; r <= nPermutations; ++r) {
      coeff[r] = 1;
      for (int i = r - 1; i > 0; --i)
        coeff[i] += coeff[i - 1];
    }
    
    double[] pdf = new double[nPermutations + 1];
    for (int i = 0; i <= nPermutations; ++i)
      pdf[i] = coeff[i]
          * java.lang.Math.pow(probability, i)
          * java.lang.Math.pow(1-probability, nPermutations-i);
    
    double[] cdf = new double[nPermutations + 1];
    cdf[0] = pdf[0];
    for (int i = 1; i <= nPermutations; ++i)
      cdf[i] = pdf[i] + cdf[i-1]; 
    return cdf; 
  }
}
