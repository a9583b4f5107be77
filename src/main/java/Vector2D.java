/**
 * Plain coordinate pair used to carry a computed position.
 */
public class Vector2D
{
  double posX;
  double posY;

  public Vector2D(double posX, double posY)
  {
    this.posX = posX;
    this.posY = posY;
  }
}
