package it.seldevan.savetheearthdemo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: the two collision rules, at and around their edges. */
public class CollisionDetectorTest {

  @Test
  public void boxesCollideWhenBothAxesOverlapOrTouch() {
    assertTrue(CollisionDetector.collisionBox(0, 0, 10, 10, 5, 5, 10, 10));
    assertTrue(CollisionDetector.collisionBox(5, 5, 10, 10, 0, 0, 10, 10));
    assertTrue(CollisionDetector.collisionBox(0, 0, 10, 10, 10, 10, 10, 10));
    assertTrue(CollisionDetector.collisionBox(3, 0, 0, 0, 3, 0, 0, 0));
  }

  @Test
  public void boxesApartOnEitherAxisDoNotCollide() {
    assertFalse(CollisionDetector.collisionBox(0, 0, 10, 10, 10.5, 0, 10, 10));
    assertFalse(CollisionDetector.collisionBox(10.5, 0, 10, 10, 0, 0, 10, 10));
    assertFalse(CollisionDetector.collisionBox(0, 0, 10, 10, 0, 10.5, 10, 10));
    assertFalse(CollisionDetector.collisionBox(0, 10.5, 10, 10, 0, 0, 10, 10));
  }

  @Test
  public void circlesCollideUpToTouchingAndUseTheWidthsAsDiameters() {
    assertTrue(CollisionDetector.collisionRound(0, 0, 10, 10, 10, 0, 10, 10));
    assertFalse(CollisionDetector.collisionRound(0, 0, 10, 10, 10.5, 0, 10, 10));
    // corners that touch are boxes that collide, but circles 14.1 apart that do not
    assertFalse(CollisionDetector.collisionRound(0, 0, 10, 10, 10, 10, 10, 10));
    // a tall box is still a circle of its width, centred lower down
    assertFalse(CollisionDetector.collisionRound(0, 0, 10, 100, 0, 30, 10, 10));
    assertTrue(CollisionDetector.collisionRound(0, 0, 10, 100, 0, 40, 10, 10));
  }
}
