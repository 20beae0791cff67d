/*
 * Moves a point x, y toward a target with eased steps and keeps it within 0 to maxX and 0 to maxY.
 * setBounds sets the limits and places point and target together; setTarget changes only the
 * target, and stepBounded or stepFree is called once per frame to advance.
 */
package unnamed;

public final class Scroller
{
  public int x;
  public int y;
  public int targetX;
  public int targetY;
  public int maxX;
  public int maxY;
  private int deltaX;
  private int velocityX;
  private int deltaY;
  private int velocityY;

  /**
   * Negative limits become 0, and the start point is clamped into the range, so the point begins
   * at rest.
   */
  public final void setBounds(int maxX, int maxY, int startX, int startY)
  {
    this.maxX = maxX;
    this.maxY = maxY;
    if (this.maxY < 0)
      this.maxY = 0;
    if (this.maxX < 0)
      this.maxX = 0;
    if (startX > maxX)
      startX = maxX;
    if (startX < 0)
      startX = 0;
    if (startY > maxY)
      startY = maxY;
    if (startY < 0)
      startY = 0;
    this.y = startY;
    this.x = startX;
    this.targetY = startY;
    this.targetX = startX;
  }

  /**
   * Targets are not clamped here; the step methods clamp the point instead.
   */
  public final void setTarget(int targetX, int targetY)
  {
    this.targetX = targetX;
    this.targetY = targetY;
  }

  public final void stepBounded()
  {
    // Each step moves by a fraction of twice the distance, carrying the remainder in sixteenths.
    // Example: x 0, target 10: velocity 20, x becomes 1, remainder 4; then velocity 4 + 18 = 22, x
    // becomes 2, remainder 6.
    if (this.x != this.targetX)
    {
      this.deltaX = (this.targetX - this.x << 1);
      this.velocityX += this.deltaX;
      this.x += (this.velocityX >> 4);
      // Keeps the low four bits as the carried remainder, matching the arithmetic shift above so
      // no motion is lost.
      this.velocityX &= 15;
      if (this.x < 0)
        this.x = 0;
      if (this.x > this.maxX)
        this.x = this.maxX;
    }
    if (this.y != this.targetY)
    {
      this.deltaY = (this.targetY - this.y << 1);
      this.velocityY += this.deltaY;
      this.y += (this.velocityY >> 4);
      this.velocityY &= 15;
      if (this.y < 0)
        this.y = 0;
      if (this.y > this.maxY)
        this.y = this.maxY;
    }
  }

  /**
   * Same easing as stepBounded, but x is left unclamped here while y is still held within 0 to
   * maxY.
   */
  public final void stepFree()
  {
    if (this.x != this.targetX)
    {
      this.deltaX = (this.targetX - this.x << 1);
      this.velocityX += this.deltaX;
      this.x += (this.velocityX >> 4);
      this.velocityX &= 15;
    }
    if (this.y != this.targetY)
    {
      this.deltaY = (this.targetY - this.y << 1);
      this.velocityY += this.deltaY;
      this.y += (this.velocityY >> 4);
      this.velocityY &= 15;
      if (this.y < 0)
        this.y = 0;
      if (this.y > this.maxY)
        this.y = this.maxY;
    }
  }
}
