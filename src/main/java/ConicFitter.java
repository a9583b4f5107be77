/* Auxiliary class for the fitting of some implicit conic section with some
five reference points. */

public class ConicFitter {

  public double coefA = 0;
  public double coefB = 0;
  public double coefC = 0;
  public double coefD = 0;
  public double coefE = 0;
  public double coefF = 0;


  // fit the conic A x^2 + B y^2 + C + 2D xy + 2E y + 2F x = 0 through the
  // five given points. Returns true if a solution is found, false otherwise.

  public boolean fitConic (Vector2D [] referencePoints, double precision) {
    // Up to five rows of six coefficients; row k starts at index 6*k.
    double [] a = new double[30];
    int [] rest = new int[6];
    int [] found = new int[5];
    double [] variable = new double[6];
    int k,l,m;
    int modified;
    int sp;
    double error,factor;

    int count = 0;
    for (k = 0; k < 5; k++) {
      int p = 6 * count;

      // take into account every point

      double xx = referencePoints[k].posX;
      double yy = referencePoints[k].posY;
      // Homogeneous coordinate 1, so columns 2, 4 and 5 hold the C, 2E y and 2F x terms.
      double zz = 1;
      a[p] = xx * xx;
      a[p+1] = yy * yy;
      a[p+2] = zz * zz;
      a[p+3] = 2 * xx * yy;
      a[p+4] = 2 * yy * zz;
      a[p+5] = 2 * zz * xx;
      error = 0.0;
      for (l = 0; l < 6; l++)
        error += Math.abs(a[p+l]);

      // skip negligible rows, normalize the others

      if (!(error < precision)) {
        for (l = 0; l < 6; l++)
          a[p+l] = a[p+l] / error;

        count = count + 1;
      }
    }

    // start Gaussian elimination with full pivoting.

    l = 0;
    for(k = 0; k < count; k++)
      found[k] = k;
    for(k = 0; k < 6; k++)
      rest[k] = k;
    // found permutes rows and rest permutes columns. Each pass pivots on the largest absolute
    // entry left in the unreduced block.
    for(l = 0; l < count; l++) {
      error = 0;
      modified = -1;
      sp = -1;
      for(k = l; k < count; k++) {
        for(m = l; m < 6; m++) {
          factor = Math.abs(a[rest[m]+6*found[k]]);
          if(factor > error) {
            error = factor;
            modified = m;
            sp = k;
          }
        }
      }

      // The remaining block is zero, so l is the rank and the later columns are free.
      if(error <= Double.MIN_VALUE) {
        break;
      }

      k = rest[l];
      rest[l] = rest[modified];
      rest[modified] = k;
      k = found[l];
      found[l] = found[sp];
      found[sp] = k;

      k = 6 * found[l];
      m = rest[l];
      factor = a[k+m];
      for(sp = l+1; sp < count; sp++) {
        int q = 6 * found[sp];
        error = a[q+m] / factor;
        for(modified = l+1; modified < 6; modified++) {
          int w = rest[modified];
          a[q+w] = a[q+w] - a[k+w] * error;
        }
        a[q+m] = 0.0;
      }
    }

    // carry out backward substitution and eliminate free variables.

    if(l == 0) {
      // no solution: return the coefficients of x^2 + y^2 + 1 = 0.

      coefC = 1.0;
      coefB = 1.0;
      coefA = 1.0;
      coefF = 0.0;
      coefE = 0.0;
      coefD = 0.0;
      return false;
    }
    // Free columns after the pivot column are set to 0 and the pivot column to 1, giving a nonzero
    // solution. With five independent rows exactly one column is free.
    for(k = l+1; k < 6; k++) {
      variable[rest[k]] = 0;
    }
    variable[rest[l]] = 1;
    while(l > 0) {
      l--;
      k = 6 * found[l];
      factor = 0.0;
      for(m = l+1; m < 6; m++) {
        factor += a[k+rest[m]] * variable[rest[m]];
      }
      // Back substitution. Each pivot is nonzero because the elimination stopped before any zero
      // pivot.
      variable[rest[l]] = -factor / a[k+rest[l]];
    }

    // copy the solution into the coefficients of the conic equation.

    coefA = variable[0];
    coefB = variable[1];
    coefC = variable[2];
    coefD = variable[3];
    coefE = variable[4];
    coefF = variable[5];
    return true;

 }
}
