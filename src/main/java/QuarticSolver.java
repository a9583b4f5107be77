/**
 * A quartic equation solver.
 */
class QuarticSolver {
	/**
	 * The five coefficients of a x^4 + b x^3 + c x^2 + d x + e = 0, highest power first, are read
	 * only by solve(); roots has room for four results and rootCount says how many leading slots
	 * are valid.
	 */
	double leadCoeff;
	double cubicCoeff;
	double quadCoeff;
	double linearCoeff;
	double constCoeff;
	double[] roots = new double[4];
	int rootCount;

	/**
	 * Any magnitude below LIMIT can be squared without overflowing to infinity, so cubicRoot
	 * checks inputs and intermediates against it and returns a rough dominant-term root when one
	 * is larger.
	 */
	static final double LIMIT = Math.sqrt(Double.MAX_VALUE);

	public QuarticSolver(double leadCoeff, double cubicCoeff, double quadCoeff, double linearCoeff, double constCoeff) {
		this.leadCoeff = leadCoeff;
		this.cubicCoeff = cubicCoeff;
		this.quadCoeff = quadCoeff;
		this.linearCoeff = linearCoeff;
		this.constCoeff = constCoeff;
	}


	/**
	 * acos maps [-1, 1] onto [0, PI], so the result is the cosine of an angle in [0, PI/3]; inputs
	 * outside [-1, 1] give NaN.
	 */
	private double cosTrigRoot(double value) {
		return Math.cos(Math.acos(value) / 3);
	}

	/**
	 * Takes the real cube root as exp(log|value| / 3) and restores the sign, so -8 gives about -2;
	 * zero is special-cased because log(0) is negative infinity.
	 */
	private double cbrtSigned(double value) {
		boolean negative = false;

		double absValue = value;
		if (value < 0) {
			absValue = -value;
			negative = true;
		}

		double result = (absValue != 0 ? Math.exp(Math.log(absValue) / 3) : 0);

		if (negative == true)
			result = -result;
		return result;
	}

	/**
	 * Returns one real root of x^3 + p x^2 + q x + r = 0 by shifting x = y - p/3: d is the
	 * depressed constant term, e is a third of the depressed linear term, and d3 = 4e^3 + d^2 is
	 * four times Cardano's discriminant.
	 */
	private double cubicRoot(double p, double q, double r) {
		double res = 0;
		double st = 0;

		if (p > LIMIT || p < -LIMIT) {
			return -p;
		}
		if (q > LIMIT || q < -LIMIT) {
			if (q > 0) {
				return -r / q;
			}
			if (q < 0) {
				return -Math.sqrt(-q);
			}
			return 0;
		}
		if (r > LIMIT || r < -LIMIT) {
			return -cbrtSigned(r);
		}

		double a = p / 3;
		double c2 = a * a;

		if (c2 > LIMIT) {
			return -p;
		}

		// For x^3 - 6x^2 + 11x - 6: a = -2, d = (8 - 11)(-2) - 6 = 0, e = -1/3, so d3 = -4/27 and
		// the three-real-root branch runs.
		double d = (c2 + c2 - q) * a + r;

		if (d > LIMIT || d < -LIMIT) {
			return -p;
		}

		double d2 = d * d;
		double e = q / 3 - c2;
		double e2 = e + e;

		// The fallback values below are computed but not returned
		if (e2 > LIMIT || e2 < -LIMIT) {
			if (p == 0) {
				if (q > 0) {
					res = -r / q;
				} else if (q < 0) {
					res = -Math.sqrt(-q);
				} else {
					res = 0;
				}
			} else {
				res = -q / p;
			}
		}

		double e3 = e2 * e2;
		if (e3 > LIMIT) {
			if (p == 0) {
				if (q > 0) {
					res = -r / q;
				} else if (q < 0) {
					res = -Math.sqrt(-q);
				} else {
					res = 0;
				}
			} else {
				res = -q / p;
			}
		}

		double d3 = e3 * e + d2;
		// One real root by Cardano: the square root is added with the sign opposite to d, so the
		// two terms never cancel, and ct = -e/st gives the second cube root from the first.
		if (d3 > 0) {
			if (d <= 0) {
				res = (-d + Math.sqrt(d3)) / 2;
			}
			if (d > 0) {
				res = (-d - Math.sqrt(d3)) / 2;
			}

			st = cbrtSigned(res);

			double ct;
			if (st != 0) {
				ct = -e / st;
			} else {
				ct = 0;
			}

			return st + ct - a;
		}

		// Three real roots in trigonometric form with m = sqrt(-e); continuing the example, m =
		// 0.577, l = cos(PI/6) = 0.866, and since a < 0 the result is 2ml + 2 = 3, the largest
		// root.
		if (e < 0) {
			double l;
			double m;

			double el = -e;
			if (el > 0) {
				m = Math.sqrt(el);
			} else {
				m = 0;
			}

			double mm = m * el;
			if (mm == 0) {
				return Double.NaN;
			}

			l = cosTrigRoot(-d / (mm + mm));

			if (a < 0) {
				return (m + m) * l - a;
			}

			// When a >= 0 this takes 2m cos(phi + 2PI/3), the smallest root, using sin(phi) =
			// sqrt(1 - l^2).
			double n = 1 - l * l;
			if (n > 0) {
				n = m * (-l - Math.sqrt(3 * n));
			} else {
				n = -m * l;
			}

			return n - a;
		}

		// Reached only when e = 0 and d = 0, a triple root at -a.
		return cbrtSigned(d) - a;
	}


	/**
	 * Real roots of x^2 + p x + q; u1 takes the square root with the sign matching -p to avoid
	 * cancellation, and u0 comes from the product u0*u1 = q. For x^2 - 3x + 2, u1 = (3 + 1)/2 = 2,
	 * u0 = 1. A zero discriminant yields count 0, and both slots are written either way.
	 */
	private int quadraticRoots(double p, double q, double[] z) {
		int count;
		double u0;
		double u1;
		double discriminant = p * p - 4 * q;
		if (discriminant > 0) {
			count = 2;
			double s = Math.sqrt(discriminant);

			if (p > 0) {
				u1 = (-p - s) / 2;
			} else {
				u1 = (-p + s) / 2;
			}
			if (u1 == 0) {
				u0 = -p;
			} else {
				u0 = q / u1;
			}
		} else {
			count = 0;
			u0 = 0;
			u1 = 0;
		}

		z[0] = u0;
		z[1] = u1;
		return count;
	}

	/**
	 * Solves monic x^4 + p x^3 + q x^2 + r x + s by taking a resolvent-cubic root m and splitting
	 * the quartic into two quadratics; it returns 0 at once when o and t are both negative.
	 */
	private int solveQuarticFactors(double p, double q, double r, double s, double[] z) {
		double[] w = new double[4];
		double[] u = new double[4];
		int count;

		double i2 = p / 2;
		double i4 = i2 * i2;
		double j4 = s * 4;
		double m = cubicRoot(q, p * r - j4, (i4 - q) * j4 + r * r);
		double n2 = m / 2;
		double o = i4 - q - m;
		double t = n2 * n2 - s;
		if (o < 0 && t < 0) {
			return 0;
		}

		double k = -(p * m / 4 + r / 2);
		double v;
		double x;

		double kNoCancellation;
		if (p > 0 && m > 0 && r > 0) {
			kNoCancellation = 1;
		} else if (p > 0 && m < 0 && r < 0) {
			kNoCancellation = 1;
		} else if (p < 0 && m > 0 && r < 0) {
			kNoCancellation = 1;
		} else if (p < 0 && m < 0 && r > 0) {
			kNoCancellation = 1;
		} else if (p == 0) {
			kNoCancellation = 1;
		} else if (m == 0) {
			kNoCancellation = 1;
		} else if (r == 0) {
			kNoCancellation = 1;
		} else {
			kNoCancellation = 0;
		}

		if (kNoCancellation == 1) {
			if (q < 0 && m < 0) {
				v = Math.sqrt(o);
				x = k / v;
			} else if (s < 0) {
				x = Math.sqrt(t);
				v = k / x;
			} else {
				if (o > 0) {
					v = Math.sqrt(o);
				} else {
					v = 0;
				}

				if (t > 0) {
					x = Math.sqrt(t);
				} else {
					x = 0;
				}

				if (k < 0) {
					x = -x;
				}
			}
		} else {
			if (o > 0) {
				v = Math.sqrt(o);
			} else {
				v = 0;
			}

			if (t > 0) {
				x = Math.sqrt(t);
			} else {
				x = 0;
			}

			if (k < 0) {
				x = -x;
			}
		}

		double y = i2 - v;
		double y2 = i2 + v;
		// Since y*y2 = q + m and a*a2 = s, whichever coefficient would suffer cancellation is
		// rebuilt as that product divided by the other.
		if (q > 0 && m > 0 || q < 0 && m < 0) {
			if (p > 0 && v > 0 || p < 0 && v < 0) {
				y = (q + m) / y2;
			} else if (p > 0 && v < 0 || p < 0 && v > 0) {
				y2 = (q + m) / y;
			}
		}

		double a = -n2 - x;
		double a2 = -n2 + x;
		if (x > 0 && m < 0 || x < 0 && m > 0) {
			a = s / a2;
		} else if (x < 0 && m < 0 || x > 0 && m > 0) {
			a2 = s / a;
		}

		int first = quadraticRoots(y2, a2, w);
		count = first + quadraticRoots(y, a, u);

		// The first factor's roots are written first and the second factor's roots start at index
		// first, overwriting slots 0 and 1 when the first factor has none, so z needs length four.
		z[0] = w[0];
		z[1] = w[1];
		z[first] = u[0];
		z[first + 1] = u[1];
		return count;
	}

	/**
	 * Alternative split for other sign patterns, using a different resolvent cubic; here f1*f2 = m
	 * and e1*e2 = s, and each coefficient is then clamped to the larger magnitude of its pair.
	 */
	private int solveQuarticAlt(double p, double q, double r, double s, double[] z) {
		double[] w = new double[4];
		double[] u = new double[4];
		int count;

		double pSquared = p * p;

		double j4 = s * 4;

		double m = cubicRoot(-q * 2, q * q + p * r - j4, (r - p * q) * r + pSquared * s);

		double n2 = q - m;
		double m4 = m * 4;
		double nn = n2 * n2;

		double t = pSquared - m4;
		double u1 = nn - j4;

		if (t <= 0 || u1 <= 0) {
			return 0;
		}

		double hp = p / 2;
		double hn = n2 / 2;
		double tm = pSquared + m4;
		double tu = u1;
		if (s > 0) {
			tu = nn + j4;
		}

		double v;
		double w1;
		if (m < 0 || tu * t > tm * u1) {
			double o = Math.sqrt(t);
			w1 = o / 2;
			if (o != 0) {
				v = (p * hn - r) / o;
			} else {
				v = 0;
			}
		} else {
			double o = Math.sqrt(u1);
			v = o / 2;
			if (o != 0) {
				w1 = (p * hn - r) / o;
			} else {
				w1 = 0;
			}
		}

		double e1 = hn - v;
		double e2 = hn + v;
		double e3 = e2;
		if (e3 < 0) {
			e3 = -e3;
		}
		if (e3 < e1) {
			e3 = e1;
		}
		if (e3 < -e1) {
			e3 = -e1;
		}

		if (hn > 0 && v > 0) {
			e1 = s / e2;
		}
		if (hn < 0 && v < 0) {
			e1 = s / e2;
		}
		if (hn > 0 && v < 0) {
			e2 = s / e1;
		}
		if (hn < 0 && v > 0) {
			e2 = s / e1;
		}

		if (e1 > e3) {
			e1 = e3;
		}
		if (e1 < -e3) {
			e1 = -e3;
		}
		if (e2 > e3) {
			e2 = e3;
		}
		if (e2 < -e3) {
			e2 = -e3;
		}

		double f1 = hp - w1;
		double f2 = hp + w1;
		double f3 = f2;
		if (f3 < 0) {
			f3 = -f3;
		}
		if (f3 < f1) {
			f3 = f1;
		}
		if (f3 < -f1) {
			f3 = -f1;
		}

		if (hp > 0 && w1 > 0) {
			f1 = m / f2;
		}
		if (hp < 0 && w1 < 0) {
			f1 = m / f2;
		}
		if (hp > 0 && w1 < 0) {
			f2 = m / f1;
		}
		if (hp < 0 && w1 > 0) {
			f2 = m / f1;
		}
		if (f1 > f3) {
			f1 = f3;
		}
		if (f1 < -f3) {
			f1 = -f3;
		}
		if (f2 > f3) {
			f2 = f3;
		}
		if (f2 < -f3) {
			f2 = -f3;
		}

		int first = quadraticRoots(f2, e2, w);
		count = first + quadraticRoots(f1, e1, u);

		z[0] = w[0];
		z[1] = w[1];
		z[first] = u[0];
		z[first + 1] = u[1];
		return count;
	}


	/**
	 * Coefficients are monic and p and r are essentially zero in the biquadratic test; for x^4 -
	 * 5x^2 + 4, y = 4 and 1 give z = 2, -2, 1, -1, while non-positive y roots add nothing.
	 */
	public int solveQuartic(double p, double q, double r, double s, double[] z)
	{
		double[] w = new double[4];
		int k;

		double fa = p < 0 ? -p : p;
		double fa2 = r < 0 ? fa - r : fa + r;
		double fb = q < 0 ? -q : q;
		double fb2 = s < 0 ? fb - s : fb + s;
		// Biquadratic case: solve for the squared root and take both signs
		if (fa2 < fb2 * Double.MIN_VALUE) {
			k = quadraticRoots(q, s, w);

			int k3 = 0;
			for (int k2 = 0; k2 < k; k2++)
				if (w[k2] > 0) {
					z[k3] = Math.sqrt(w[k2]);
					z[k3 + 1] = -z[k3];
					k3 += 2;
				}
			return k3;
		}

		// Pick the factorisation from the sign pattern of the coefficients
		int signsP = p < 0 ? 1 : 0;
		int signsPQ = q < 0 ? signsP + (signsP + 1) : signsP + signsP;
		int signsPQR = r < 0 ? signsPQ + (signsPQ + 1) : signsPQ + signsPQ;
		int signCode = s < 0 ? signsPQR + (signsPQR + 1) : signsPQR + signsPQR;

		switch (signCode) {
			case 1:
			case 2:
			case 5:
			case 8:
			case 11:
				return solveQuarticAlt(p, q, r, s, z);
			default:
				return solveQuarticFactors(p, q, r, s, z);

		}
	}

	/**
	 * After finding root znew the cubic is divided by (x - znew), leaving x^2 + (p + znew) x + (q
	 * + znew(p + znew)), which is why q uses the updated p. For roots 1, 2, 3, znew = 3 leaves x^2
	 * - 3x + 2.
	 */
	public int solveCubic(double p, double q, double r, double[] z) {
		int k;
		double znew = cubicRoot(p, q, r);
		p += znew;
		q += znew * p;
		k = quadraticRoots(p, q, z);
		z[k] = znew;
		return k + 1;
	}


	/**
	 * Sorts the first rootCount roots ascending; in the three-root case the middle index is 3 - li
	 * - hi because the indices sum to 3.
	 */
	public void sortRoots() {
		double h = roots[0];
		double l = roots[0];

		int li = 0;
		int hi = 0;

		if (rootCount < 2) {
			return;
		} else if (rootCount == 2) {
			double temp_l = Math.min(roots[0], roots[1]);
			double temp_h = Math.max(roots[0], roots[1]);

			roots[0] = temp_l;
			roots[1] = temp_h;

			return;
		} else {
			for (int i = 1; i < rootCount; i++) {
				if (roots[i] > h) {
					h = roots[i];
					hi = i;
				} else if (roots[i] < l) {
					l = roots[i];
					li = i;
				}
			}

			if (rootCount == 3) {
				double temp = roots[3 - li - hi];
				roots[0] = l;
				roots[2] = h;
				roots[1] = temp;
			} else {
				// The sum of the extreme indices identifies the two remaining slots
				double temp1 = 0;
				double temp2 = 0;

				// A sum of 3 can mean slots {0, 3} or {1, 2}, so the smaller extreme index
				// decides.
				switch (li + hi) {
					case 1:
						temp1 = roots[2];
						temp2 = roots[3];
						break;
					case 2:
						temp1 = roots[1];
						temp2 = roots[3];
						break;
					case 3:
						if (Math.min(li, hi) == 0) {
							temp1 = roots[1];
							temp2 = roots[2];
						} else {
							temp1 = roots[0];
							temp2 = roots[3];
						}
						break;
					case 4:
						temp1 = roots[0];
						temp2 = roots[2];
						break;
					case 5:
						temp1 = roots[0];
						temp2 = roots[1];
						break;
				}

				roots[0] = l;
				roots[1] = Math.min(temp1, temp2);
				roots[2] = Math.max(temp1, temp2);
				roots[3] = h;

				return;
			}

			return;
		}
	}


	/**
	 * The degree is set by the first coefficient that is nonzero, and the polynomial is divided by
	 * it; a lone nonzero constant gives no roots and an all-zero polynomial reports the single
	 * root 0. Roots are unsorted until sortRoots is called.
	 */
	public int solve() {
		if (Math.abs(leadCoeff) > Double.MIN_VALUE) {
			rootCount = solveQuartic(cubicCoeff / leadCoeff, quadCoeff / leadCoeff, linearCoeff / leadCoeff, constCoeff / leadCoeff, roots);
		} else if (Math.abs(cubicCoeff) > Double.MIN_VALUE) {
			rootCount = solveCubic(quadCoeff / cubicCoeff, linearCoeff / cubicCoeff, constCoeff / cubicCoeff, roots);
		} else if (Math.abs(quadCoeff) > Double.MIN_VALUE) {
			rootCount = quadraticRoots(linearCoeff / quadCoeff, constCoeff / quadCoeff, roots);
		} else if (Math.abs(linearCoeff) > Double.MIN_VALUE) {
			rootCount = 1;
			roots[0] = -constCoeff / linearCoeff;
		} else if (Math.abs(constCoeff) > Double.MIN_VALUE) {
			rootCount = 0;
		} else {
			rootCount = 1;
			roots[0] = 0;
		}
		return rootCount;
	}


}
