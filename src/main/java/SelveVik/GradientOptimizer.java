/*
 * Minimizes a fitted function over parameter vectors. init copies a table of sample points, and
 * each step call records the caller's result for the current x in a KernelRegressor. While too few
 * samples exist, step returns the next sampled point. After that, it takes a momentum gradient
 * step on the regressor's fitted surface and returns the new x.
 */
package SelveVik;

/**
 * Gradient descent with momentum over sampled parameter points.
 *
 */
class GradientOptimizer {

   KernelRegressor lineSearch;
   private double[][] points;
   private final int dimension;
   private int iteration;
   private double[] x;
   private double[] momentum;
   private double[] gradient;

   public GradientOptimizer(int dimension, int arity) {
      this.x = new double[dimension];
      this.dimension = arity;
      this.lineSearch = new KernelRegressor(this.dimension);
   }


   /**
    * Returns wx·vecX − wv·vecV; because of the minus, a negative wv adds. For example, combine(1,
    * [2], -1, [0.5]) gives [2.5].
    */
   public static double[] combine(double wx, double[] vecX, double wv, double[] vecV) {
      double[] result = new double[vecX.length];
      for (int i = 0; i < vecX.length; i++) {
         result[i] = (wx * vecX[i]) - (wv * vecV[i]);
      }
      return result;
   }


   private static double[] numericGradient(ArrayFunction auxFunction, double[] point, double delta, double[] lastGradient, double memory) throws Exception {
      int dim = point.length;
      double[] gradientVector = new double[dim];
      for (int i = 0; i < dim; i++) {
         double[] vectorPlus = point.clone();
         double[] vectorMinus = point.clone();

         vectorPlus[i] += delta;
         vectorMinus[i] -= delta;

         double fPlus  = auxFunction.apply(vectorPlus);
         double fMinus = auxFunction.apply(vectorMinus);
         // Central difference: with delta 0.1, f(1.1)=3 and f(0.9)=1 give (3−1)/0.2 = 10.
         gradientVector[i] = (fPlus - fMinus) / (2.0 * delta);

         // Blends the new value with the previous gradient. With memory 0.1, a previous value of 0
         // and a fresh value of 10 give 9.
         gradientVector[i] = memory * lastGradient[i] + (1.0 - memory) * gradientVector[i];
      }
      return gradientVector;
   }

   /**
    * Copies column point of the table into x, taking row i into x[i].
    */
   private void selectPoint(int point) {
      for (int i = 0; i < points.length; i++) {
         x[i] = points[i][point];
      }
   }


   public void init(double[][] points) throws Exception {
      this.points = new double[points.length][];
      for (int i = 0; i < this.points.length; i++) {
         int size = points[i].length;
         if (size < dimension) {
            throw SqlExceptions.create(new ErrorDetails("Incorrect optimization parameters."));
         }
         this.points[i] = new double[size];
         for(int j=0; j < size; j++){
            this.points[i][j] = points[i][j];
         }
      }
      iteration = 0;
      selectPoint(iteration);
   }

   public double[] step(double result, double[] optimum) throws Exception {
      if (optimum != null && optimum.length == x.length) {
         x = optimum;
      }
      // While the value returned by addSample stays below dimension, step only moves on to the
      // next sample column.
      if( lineSearch.addSample(x, result) < dimension){
         iteration+=1;
         selectPoint(iteration);
         return x;
      }


      if (momentum == null) { momentum = new double[x.length]; }
      if (gradient == null) { gradient = new double[x.length]; }
      double delta  = 0.100;
      double beta   = 0.100;

      gradient = numericGradient(lineSearch, x, delta, gradient, beta);

      double alpha = 0.800;
      double mu    = 0.500;

      // momentum = 0.8·momentum − 0.5·gradient, then x = x + momentum. Starting from zero momentum
      // with a gradient of 10, x drops by 5.
      momentum = combine(alpha, momentum, mu, gradient);
      x = combine(1.0, x, -1.0, momentum);

      return x;
   }
   

}
