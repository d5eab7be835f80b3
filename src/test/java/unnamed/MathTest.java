/*
 * Unit tests of the 16.16 fixed-point maths, where ONE is 65536: Matrix4 rotation, FixedMath2
 * sine, cosine and angle wrapping, and PathCurve length, segment lookup and point projection on a
 * closed square. Results are turned into doubles by dividing by ONE and compared within
 * tolerances.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathTest
{
  private static final int ONE = 65536;

  @Test
  public void rotateThirtyDegreesAboutYTurnsXTowardsMinusZ()
  {
    Matrix4 m = new Matrix4();
    // The angle is given in degrees in 16.16 with axis (0, 1, 0); turning (1, 0, 0) by 30 degrees
    // gives (cos 30, 0, -sin 30), about (0.866, 0, -0.5).
    m.rotate(30 * ONE, 0, ONE, 0);
    int[] v = {ONE, 0, 0, ONE};
    m.transform(v);
    assertEquals(0.866, v[0] / (double) ONE, 0.01);
    assertEquals(0.0, v[1] / (double) ONE, 0.01);
    assertEquals(-0.5, v[2] / (double) ONE, 0.01);
  }

  @Test
  public void sineAndCosineOfOrdinaryAngles()
  {
    assertEquals(0.0, FixedMath2.sin(0) / (double) ONE, 0.001);
    // Angles here are radians in 16.16: pi/6 gives 0.5, -1 gives -0.841 and 3 gives 0.141.
    assertEquals(0.5, FixedMath2.sin((int) (Math.PI / 6 * ONE)) / (double) ONE, 0.001);
    assertEquals(-0.841, FixedMath2.sin(-ONE) / (double) ONE, 0.001);
    assertEquals(0.141, FixedMath2.sin(3 * ONE) / (double) ONE, 0.001);
    assertEquals(1.0, FixedMath2.cos(0) / (double) ONE, 0.001);
    assertEquals(-0.416, FixedMath2.cos(2 * ONE) / (double) ONE, 0.001);
  }

  @Test
  public void wrapAngleBringsAnyAngleWithinHalfATurn()
  {
    // 3.5 pi less two full turns is -0.5 pi, and -3.5 pi plus two turns is 0.5 pi.
    assertEquals(-Math.PI / 2, FixedMath2.wrapAngle((int) (3.5 * Math.PI * ONE)) / (double) ONE, 0.001);
    assertEquals(Math.PI / 2, FixedMath2.wrapAngle((int) (-3.5 * Math.PI * ONE)) / (double) ONE, 0.001);
  }

  /** A closed square of side 100 with ids 0..3. */
  private static PathCurve square()
  {
    PathCurve p = new PathCurve();
    p.addPoint(0, 0, 0, 0, 0, 0);
    p.addPoint(100 * ONE, 0, 0, 0, 0, 1);
    p.addPoint(100 * ONE, 0, 100 * ONE, 0, 0, 2);
    p.addPoint(0, 0, 100 * ONE, 0, 0, 3);
    p.close(true);
    return p;
  }

  @Test
  public void closedPathMeasuresItsSegments()
  {
    PathCurve p = square();
    // The four sides of 100 give a perimeter of 400; findSegment maps a distance along the path to
    // a side, so 250 falls in the third side (200..300), index 2.
    assertEquals(400.0, p.getTotalLength() / (double) ONE, 0.5);
    assertEquals(0, p.findSegment(50 * ONE));
    assertEquals(2, p.findSegment(250 * ONE));
    assertEquals(3, p.findSegment(399 * ONE));
    assertEquals(200.0, p.getCumulativeById(2) / (double) ONE, 0.5);
  }

  @Test
  public void projectPointGivesDistanceAlongAndSideOfThePath()
  {
    // the Hermite curve through the square bows out: mid-side it runs at z = -(m0 - m1) / 8 = -17.68
    PathCurve p = square();
    int mid = (int) (-17.68 * ONE);
    int[] r = new int[2];
    // r[1] is the distance along the path and r[0] the signed side offset; points 10 either side
    // of the curve's mid-side must give opposite signs.
    p.projectPoint(r, 50 * ONE, mid + 10 * ONE, 0);
    assertEquals(50.0, r[1] / (double) ONE, 2);
    assertEquals(10.0, Math.abs(r[0]) / (double) ONE, 1);
    int side = r[0];
    p.projectPoint(r, 50 * ONE, mid - 10 * ONE, 0);
    assertEquals(-side, r[0], ONE);
  }
}
