/*
 * Represents a polynomial over a GaloisField as an array of coefficients, highest degree first.
 * Every array is normalised by the constructor so that coefficients[0] is nonzero, or the array is
 * exactly {0}. Addition and multiplication work on raw arrays and rebuild through that
 * constructor, so any cancelled leading terms are dropped. Operations require both operands to
 * share one field. Zero and one results come from the field's shared instances.
 */
package app.galois;

public final class GaloisPolynomial {
   public final GaloisField field;
   public final int[] coefficients;

   public GaloisPolynomial(GaloisField field, int[] coefficients) {
      if (coefficients.length == 0) {
         throw new IllegalArgumentException();
      } else {
         this.field = field;
         int coefficientsLength = coefficients.length;
         // strip leading zero coefficients
         if (coefficientsLength > 1 && coefficients[0] == 0) {
            int firstNonZero;
            for(firstNonZero = 1; firstNonZero < coefficientsLength && coefficients[firstNonZero] == 0; ++firstNonZero) {
            }

            // An all-zero input collapses to {0}, so isZero() and getDegree() stay correct.
            if (firstNonZero == coefficientsLength) {
               this.coefficients = new int[]{0};
            } else {
               this.coefficients = new int[coefficientsLength - firstNonZero];
               System.arraycopy(coefficients, firstNonZero, this.coefficients, 0, this.coefficients.length);
            }
         } else {
            // The caller's array is kept without copying when no stripping is needed, so later
            // changes to it show through.
            this.coefficients = coefficients;
         }
      }
   }

   public int getCoefficient(int degree) {
      // Indexes from the end because storage is highest degree first: {5,0,7} is 5x^2+7 and
      // getCoefficient(0) returns 7. A degree above getDegree() is out of range.
      return this.coefficients[this.coefficients.length - 1 - degree];
   }

   public boolean isZero() {
      // Relies on normalisation: only the zero polynomial has a zero leading coefficient.
      return this.coefficients[0] == 0;
   }

   public int getDegree() {
      return this.coefficients.length - 1;
   }

   public GaloisPolynomial add(GaloisPolynomial other) {
      if (!this.field.equals(other.field)) {
         throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
      } else if (this.isZero()) {
         // Returns the other operand itself rather than a copy.
         return other;
      } else {
         return other.isZero() ? this : this.addInner(other.coefficients);
      }
   }

   private GaloisPolynomial addInner(int[] a2Coefficients) {
      int[] smallerCoefficients = this.coefficients;
      int[] largerCoefficients = a2Coefficients;
      if (smallerCoefficients.length > a2Coefficients.length) {
         smallerCoefficients = a2Coefficients;
         largerCoefficients = this.coefficients;
      }

      int[] sumDiff = new int[largerCoefficients.length];
      int lengthDiff = largerCoefficients.length - smallerCoefficients.length;
      // Terms present only in the longer array are copied unchanged; the rest line up at the
      // low-degree end. {1,2,3} + {4,5} gives {1, 2^4, 3^5} = {1,6,6}.
      System.arraycopy(largerCoefficients, 0, sumDiff, 0, lengthDiff);

      for(int i = lengthDiff; i < largerCoefficients.length; ++i) {
         sumDiff[i] = smallerCoefficients[i - lengthDiff] ^ largerCoefficients[i];
      }

      // Leading terms can cancel, as in {3,1}+{3,2} = {0,3}, and the constructor trims that to
      // {3}.
      return new GaloisPolynomial(this.field, sumDiff);
   }

   public GaloisPolynomial multiply(GaloisPolynomial other) {
      if (!this.field.equals(other.field)) {
         throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
      } else if (this.isZero()) {
         return this.field.getZero();
      } else {
         return other.isZero() ? this.field.getZero() : this.multiplyInner(other.coefficients);
      }
   }

   private GaloisPolynomial multiplyInner(int[] a2Coefficients) {
      int aLength = this.coefficients.length;
      int bLength = a2Coefficients.length;
      // Degrees add, so an m-term and an n-term array give m+n-1 terms.
      int[] product = new int[aLength + bLength - 1];

      for(int i = 0; i < aLength; ++i) {
         int aCoeff = this.coefficients[i];

         for(int j = 0; j < bLength; ++j) {
            // Index i+j is the combined degree counted from the top; contributions are accumulated
            // with XOR.
            product[i + j] = GaloisField.add(product[i + j], this.field.multiply(aCoeff, a2Coefficients[j]));
         }
      }

      return new GaloisPolynomial(this.field, product);
   }

   public GaloisPolynomial multiplyByMonomial(int degree, int coefficient) {
      if (degree < 0) {
         throw new IllegalArgumentException();
      } else if (coefficient == 0) {
         return this.field.getZero();
      } else {
         int size = this.coefficients.length;
         // The extra degree slots stay zero at the end of the array, which multiplies by x^degree:
         // {1,2} with degree 2 becomes {c, 2c, 0, 0} for coefficient c.
         int[] product = new int[size + degree];

         for(int i = 0; i < size; ++i) {
            product[i] = this.field.multiply(this.coefficients[i], coefficient);
         }

         return new GaloisPolynomial(this.field, product);
      }
   }

   public GaloisPolynomial scale(int scalar) {
      if (scalar == 0) {
         return this.field.getZero();
      } else if (scalar == 1) {
         // Returns this same instance, not a new polynomial.
         return this;
      } else {
         int size = this.coefficients.length;
         int[] product = new int[size];

         for(int i = 0; i < size; ++i) {
            product[i] = this.field.multiply(this.coefficients[i], scalar);
         }

         return new GaloisPolynomial(this.field, product);
      }
   }

   public int evaluate(int a) {
      if (a == 0) {
          // At zero only the constant term survives.
          return getCoefficient(0);
      } else if (a == 1) {
         int result = 0;
         int[] coefficients = this.coefficients;
         int size = coefficients.length;

         for(int i = 0; i < size; ++i) {
            // Every power of 1 is 1, so the value is the XOR of all coefficients.
            result = GaloisField.add(result, coefficients[i]);
         }

         return result;
      } else {
         int result = this.coefficients[0];
         int size = this.coefficients.length;
         int[] coefficients = this.coefficients;

         for(int i = 1; i < size; ++i) {
            // Horner's rule, starting from the highest coefficient: result = result·a + next.
            result = GaloisField.add(this.field.multiply(a, result), coefficients[i]);
         }

         return result;
      }
   }

   @Override
   public String toString() {
      if (this.isZero()) {
         return "0";
      } else {
         StringBuilder result = new StringBuilder(this.getDegree() * 8);

         for(int degree = this.getDegree(); degree >= 0; --degree) {
            int coefficient = this.getCoefficient(degree);
            if (coefficient != 0) {
               if (coefficient < 0) {
                  if (degree == this.getDegree()) {
                     result.append("-");
                  } else {
                     result.append(" - ");
                  }

                  coefficient = -coefficient;
               } else {
                  if (result.length() > 0) {
                     result.append(" + ");
                  }
               }

               // Coefficients are printed as powers of the generator via log. In FIELD_16, {1,0,2}
               // prints as "x^2 + a" because the leading 1 is omitted and 2 has log 1.
               if (degree == 0 || coefficient != 1) {
                  int alphaPower = this.field.log(coefficient);
                  if (alphaPower == 0) {
                     result.append('1');
                  } else if (alphaPower == 1) {
                     result.append('a');
                  } else {
                     result.append("a^");
                     result.append(alphaPower);
                  }
               }

               if (degree != 0) {
                  if (degree == 1) {
                     result.append('x');
                  } else {
                     result.append("x^");
                     result.append(degree);
                  }
               }
            }
         }

         return result.toString();
      }
   }
}
