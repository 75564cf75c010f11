package s3.commons.util;

import s3.commons.lang.Strings;

/**
 * Splits a string into tokens separated by a single <code>char</code> delimiter.
 */
public class CharacterTokenizer {
   public static final String DEFAULT_NO_VALUE = null;

   private char delimiter;
   private String source;
   private int currentIndex;
   private boolean hasMore;
   private String noTokenValue;

   /**
    * Constructor.
    * 
    * @param aSource
    *           text to tokenize
    * @param aDelimiter
    *           character to tokenize text by
    * @param aNoTokenValue
    *           the value nextToken() returns if there is no token between two delimiters, for example between the
    *           commas in "ABC,DEF,,HIJ". Defaults to NULL.
    */
   public CharacterTokenizer(String aSource, char aDelimiter, String aNoTokenValue) {
      super();

      if (aSource == null) {
         throw new NullPointerException("source value cannot be NULL");
      }

      this.delimiter = aDelimiter;
      this.source = aSource;
      this.currentIndex = 0;
      this.hasMore = Strings.notEmpty(this.source);
      this.noTokenValue = aNoTokenValue;
   }

   public CharacterTokenizer(String aSource, char aDelimiter) {
      this(aSource, aDelimiter, DEFAULT_NO_VALUE);
   }

   /**
    * Returns the next token.
    * 
    * @return the next token, or null if no token is left.
    */
   public String nextToken() {
      if (this.hasMore) {
         return this.pullToken();
      }

      return null;
   }

   private String pullToken() {
      int delimIndex = this.source.indexOf(this.delimiter, this.currentIndex);
      String result;

      if (delimIndex > this.currentIndex) {
         result = this.source.substring(this.currentIndex, delimIndex);
      } else if (this.currentIndex > delimIndex) {
         result = this.source.substring(this.currentIndex);
      } else {
         result = this.noTokenValue;
      }

      if (delimIndex != -1) {
         this.currentIndex = delimIndex + 1;
      } else {
         this.currentIndex = this.source.length();
      }

      this.hasMore = (this.currentIndex < this.source.length());

      return result;
   }

   /**
    * if true is returned, then that means more tokens are available. Method used for inquiring if another token exists.
    * 
    * @return TRUE if another token is left and FALSE otherwise.
    */
   public boolean hasMoreTokens() {
      return this.hasMore;
   }

}
