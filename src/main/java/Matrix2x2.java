/**
 * Holds the four entries of a 2×2 matrix by position; it has no operations.
 */
public class Matrix2x2
{
  double topLeft;
  double topRight;
  double bottomLeft;
  double bottomRight;

  public Matrix2x2(double topLeft, double topRight, double bottomLeft, double bottomRight)
  {
    this.topLeft = topLeft;
    this.topRight = topRight;
    this.bottomLeft = bottomLeft;
    this.bottomRight = bottomRight;
  }
}
