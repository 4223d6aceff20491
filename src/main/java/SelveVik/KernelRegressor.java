/*
 * Predicts a value at a query point by locally weighted linear regression: apply sorts the samples
 * by squared distance, weights the nearest neighborCount of them by inverse squared distance,
 * solves regularized normal equations for one coefficient per dimension plus an intercept, and
 * evaluates that plane at the query.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Calculates linear regression.
 */
class KernelRegressor
	implements ArrayFunction
{
	private List<Sample> samples = new ArrayList<Sample>();
	/**
	 * Rows used per fit; addSample raises it to the sample count while that count is at most four.
	 */
	private int neighborCount;

	private final static double EPSILON = 1e-8;
	private final static int MAX_SUPPORT = 100;

	private static double squaredDistance(Sample sample, double[] point)
	{
		double sum = 0.0;

		for (int i = 0; i < sample.values.length; i++)
		{
			double diff = sample.values[i] - point[i];
			sum += diff * diff;
		}

		return sum;
	}

	/**
	 * Forms weighted normal equations: gram sums w·rowᵀ·row and rhs sums w·row·y, with p = n + 1
	 * unknowns including the intercept.
	 */
	private static double[] solveRegularized(double[][] design, double[] y, int n,
		double[] weights) throws Exception
	{
		int p = n + 1;

		double[][] gram = new double[p][];

		for (int i = 0; i < p; i++)
		{
			gram[i] = new double[p];
		}

		double[] rhs = new double[p];

		for (int i = 0; i < design.length; i++)
		{
			double[] row = design[i];
			double w = weights[i];

			for (int a = 0; a < p; a++)
			{
				for (int b = 0; b < p; b++)
				{
					gram[a][b] += w * row[a] * row[b];
				}
			}

			for (int a = 0; a < p; a++)
			{
				rhs[a] += w * row[a] * y[i];
			}
		}

		// A tiny ridge term on the diagonal helps keep gram from being singular when neighbors are
		// collinear or duplicated.
		for (int i = 0; i < n + 1; i++)
		{
			gram[i][i] += 1e-8;
		}

		return solveLinearSystem(gram, rhs, p);
	}

	/**
	 * Gauss-Jordan elimination with partial pivoting on an augmented n by n+1 copy, so matrix and
	 * rhs are left unchanged.
	 */
	private static double[] solveLinearSystem(double[][] matrix, double[] rhs, int n)
		throws Exception
	{
		double[][] a = new double[n][];

		for (int row = 0; row < n; row++)
		{
			a[row] = new double[n + 1];
		}

		for (int row = 0; row < n; row++)
		{
			System.arraycopy(matrix[row], 0, a[row], 0, n);
			a[row][n] = rhs[row];
		}

		for (int col = 0; col < n; col++)
		{
			int pivot = col;

			for (int row = col + 1; row < n; row++)
			{
				if (Math.abs(a[row][col]) > Math.abs(a[pivot][col]))
				{
					pivot = row;
				}
			}

			double[] swap = a[col];
			a[col] = a[pivot];
			a[pivot] = swap;

			double d = a[col][col];

			// A near-zero pivot, even after choosing the largest remaining one, means the system
			// has no unique solution.
			if (Math.abs(d) < 1e-12)
			{
				throw SqlExceptions.create(new ErrorDetails("Singular optimization matrix."));
			}

			for (int k = col; k < n + 1; k++)
			{
				a[col][k] /= d;
			}

			for (int row = 0; row < n; row++)
			{
				if (row == col)
				{
					continue;
				}

				double factor = a[row][col];

				for (int k = col; k < n + 1; k++)
				{
					a[row][k] -= factor * a[col][k];
				}
			}
		}

		double[] solution = new double[n];

		for (int i = 0; i < n; i++)
		{
			solution[i] = a[i][n];
		}

		return solution;
	}

	public KernelRegressor(int neighbors)
	{
		this.neighborCount = neighbors;
	}

	/**
	 * With neighbors 2, adding the third sample raises neighborCount to 3, the fourth to 4, and
	 * later ones leave it at 4; returns the new sample count.
	 */
	public int addSample(double[] values, double weight)
	{
		this.samples.add(new Sample(values, weight));

		if (this.samples.size() > this.neighborCount &&
			this.samples.size() <= 4)
		{
			this.neighborCount = this.samples.size();
		}

		return this.samples.size();
	}

	/**
	 * Zero distance gives 1e8 instead of a division by zero; a squared distance of 4 gives about
	 * 0.25.
	 */
	private static double kernelWeight(double squaredDistance)
	{
		return 1.0 / (squaredDistance + EPSILON);
	}

	@Override
	public double apply(double[] values)
		throws Exception
	{
		if (this.samples.size() < this.neighborCount)
		{
			throw SqlExceptions.create(
				new ErrorDetails("Insufficient optimization data."));
		}

		List<Sample> neighbors = this.samples;
		neighbors.sort(new DistanceComparator(values));

		// Trimming replaces the stored list, so samples beyond the 100 nearest to this query are
		// dropped for later calls too.
		if (neighbors.size() > MAX_SUPPORT)
		{
			this.samples = new ArrayList<Sample>(neighbors.subList(0,
				MAX_SUPPORT));
			neighbors = this.samples;
		}

		if (neighbors.size() > this.neighborCount)
		{
			neighbors = new ArrayList<Sample>(neighbors.subList(0,
				this.neighborCount));
		}

		int dims = values.length;

		double[][] design = new double[this.neighborCount][];

		for (int row = 0; row < this.neighborCount; row++)
		{
			design[row] = new double[dims + 1];
		}

		double[] y = new double[this.neighborCount];
		double[] weights = new double[this.neighborCount];

		for (int index = 0; index < this.neighborCount; index++)
		{
			Sample sample = neighbors.get(index);

			double d2 = 0.0;
			int j;

			for (j = 0; j < dims; j++)
			{
				double diff = sample.values[j] - values[j];
				d2 += diff * diff;
				design[index][j] = sample.values[j];
			}

			weights[index] = kernelWeight(d2);
			// j now equals dims, so the last column is the constant intercept input.
			design[index][j] = 1.0;
			y[index] = sample.weight;
		}

		double[] coef = solveRegularized(design, y, dims, weights);

		double out = 0.0;

		int j;

		for (j = 0; j < dims; j++)
		{
			out += coef[j] * values[j];
		}

		// coef[dims] is the intercept; coefficients {2, 1} at query {3} give 2·3 + 1 = 7.
		out += coef[j];
		return out;
	}

	static class DistanceComparator
		implements Comparator
	{
		private final double[] target;

		public DistanceComparator(double[] target)
		{
			this.target = target;
		}

		public int compareDistance(Sample s1, Sample s2)
		{
			double d1 = squaredDistance(s1, this.target);
			double d2 = squaredDistance(s2, this.target);

			if (d1 < d2)
			{
				return -1;
			}

			if (d1 > d2)
			{
				return 1;
			}

			return 0;
		}

		@Override
		public int compare(Object o1, Object o2)
		{
			return this.compareDistance((Sample)o1, (Sample)o2);
		}
	}
}
