/*
 * Builds exponent and logarithm tables for a binary extension field whose elements are the
 * integers below size, then does element arithmetic through them. Addition is XOR; multiplication
 * and inversion add or negate logarithms modulo size-1. The predefined instances differ only in
 * primitive, size and generator base. Each instance also owns the zero and one polynomials that
 * GaloisPolynomial hands back as shared results.
 */
package app.galois;

public final class GaloisField {
   public static final GaloisField FIELD_4096 = new GaloisField(4201, 4096, 1);
   public static final GaloisField FIELD_1024 = new GaloisField(1033, 1024, 1);
   public static final GaloisField FIELD_64 = new GaloisField(67, 64, 1);
   public static final GaloisField FIELD_16 = new GaloisField(19, 16, 1);
   public static final GaloisField FIELD_256_BASE0 = new GaloisField(285, 256, 0);
   public static final GaloisField FIELD_256_BASE1 = new GaloisField(301, 256, 1);
   public static final GaloisField DEFAULT_FIELD = FIELD_256_BASE1;
   public static final GaloisField SMALL_FIELD = FIELD_64;
   public final int[] expTable;
   public final int[] logTable;
   public final GaloisPolynomial zero;
   public final GaloisPolynomial one;
   public final int primitive;
   public final int size;
   public final int generatorBase;

   public GaloisField(int primitive, int size, int b) {
      this.primitive = primitive;
      this.size = size;
      this.generatorBase = b;
      this.expTable = new int[size];
      this.logTable = new int[size];
      int x = 1;

      for(int i = 0; i < size; ++i) {
         this.expTable[i] = x;
         x <<= 1;
         if (x >= size) {
            // Shifting left doubles x; once x reaches size, XOR with primitive reduces it and the
            // mask keeps it below size. For FIELD_16: 1, 2, 4, 8, then 16 becomes (16^19)&15 = 3.
            x = (x ^ primitive) & size - 1;
         }
      }

      // Only the first size-1 powers are indexed, and logTable[0] is never written, which is why
      // log() rejects zero instead of returning that slot.
      for(int i = 0; i < size - 1; ++i) {
         this.logTable[this.expTable[i]] = i;
      }

      this.zero = new GaloisPolynomial(this, new int[]{0});
      this.one = new GaloisPolynomial(this, new int[]{1});
   }

   public GaloisPolynomial getZero() {
      return this.zero;
   }

   public GaloisPolynomial getOne() {
      return this.one;
   }

   public GaloisPolynomial buildMonomial(int degree, int coefficient) {
      if (degree < 0) {
         throw new IllegalArgumentException();
      } else if (coefficient == 0) {
         return this.zero;
      } else {
         int[] coefficients = new int[degree + 1];
         coefficients[0] = coefficient;
         return new GaloisPolynomial(this, coefficients);
      }
   }

   public static int add(int a, int b) {
      return a ^ b;
   }

   public int exp(int a) {
      return this.expTable[a];
   }

   public int log(int a) {
      if (a == 0) {
          throw new IllegalArgumentException();
      } else {
          return this.logTable[a];
      }
   }

   public int inverse(int a) {
      if (a == 0) {
         throw new ArithmeticException();
      } else {
         // Picks the power whose exponent sums with log(a) to size-1, the order of the nonzero
         // elements.
         return this.expTable[this.size - this.logTable[a] - 1];
      }
   }

   public int multiply(int a, int b) {
      // Zero operands are answered first because they have no logarithm. In FIELD_16, multiply(2,
      // 8) adds logs 1 and 3 and returns exp[4] = 3.
      return a != 0 && b != 0 ? this.expTable[(this.logTable[a] + this.logTable[b]) % (this.size - 1)] : 0;
   }

   public int getSize() {
      return this.size;
   }

   public int getGeneratorBase() {
      return this.generatorBase;
   }

   @Override
   public String toString() {
      return "GF(0x" + Integer.toHexString(this.primitive) + ',' + this.size + ')';
   }
}
