package it.seldevan.savetheearthdemo;

/**
 * Tests whether two boxes overlap. Each box is given by its top-left corner and its size. Either
 * argument order gives the same result.
 */
public class CollisionDetector {	
	/*
	 * x, y are the starting coordinates of each rectangle
	 * width, height are the sizes of each rectangle from x,y
	 */
	private static boolean collisionBoxX(
			double rect1_x, double rect1_y, double rect1_width, double rect1_height,
    		double rect2_x, double rect2_y, double rect2_width, double rect2_height
    		)
	{
		// Equal starts count as overlap even for zero width. Edges that only touch also count:
		// x1=0, w1=10, x2=10 gives 0+10 >= 10, true. The final false is reached only when a
		// coordinate is NaN.
		if(rect1_x == rect2_x )
		{
			// same alignment on X is obviosuly collision
			return true;
		}
		else if(rect1_x < rect2_x)
		{
			// if rectangle1 is on left side of rectangle2
			return ( rect1_x + rect1_width >= rect2_x );
		}
		else if(rect2_x < rect1_x)
		{
			// if rectangle1 is on right side of rectangle2
			return ( rect2_x + rect2_width >= rect1_x );
		}
		
		// otherwise no collision
		return false;
	}
	
	private static boolean collisionBoxY(
			double rect1_x, double rect1_y, double rect1_width, double rect1_height,
    		double rect2_x, double rect2_y, double rect2_width, double rect2_height
    		)
	{
		// Same rule as on X. Touching edges count as overlap.
		if(rect1_y == rect2_y )
		{
			// same alignment on Y is obviosuly collision
			return true;
		}

		else if(rect1_y < rect2_y)
		{
			// if rectangle1 is on top of rectangle2
			return ( rect1_y + rect1_height >= rect2_y );
		}
		else if (rect2_y < rect1_y) 
		{
			// if rectangle1 is on bottom of rectangle2
			return ( rect2_y + rect2_height >= rect1_y );
		}
		
		// otherwise no collision
		return false;
	}
	
	public static boolean collisionBox(
			double rect1_x, double rect1_y, double rect1_width, double rect1_height,
    		double rect2_x, double rect2_y, double rect2_width, double rect2_height
			)
	{
		// Boxes collide only when both axes overlap. The Y test is skipped once X fails.
		return collisionBoxX(rect1_x,rect1_y,rect1_width,rect1_height,rect2_x,rect2_y,rect2_width,rect2_height) &&
				collisionBoxY(rect1_x,rect1_y,rect1_width,rect1_height,rect2_x,rect2_y,rect2_width,rect2_height);
	}
	
	/**
	 * Treats each box as a circle centred in the box, with diameter equal to its width. Height
	 * only moves the centre. For two 10x10 boxes at (0,0) and (10,0), the centres are 10 apart and
	 * 10 <= 5+5, so this returns true.
	 */
	public static boolean collisionRound(
    	double rect1_x, double rect1_y, double rect1_width, double rect1_height,
    	double rect2_x, double rect2_y, double rect2_width, double rect2_height
    	) {
	
		double x1_center_point = rect1_x + rect1_width / 2;
		double y1_center_point = rect1_y + rect1_height / 2;		
		double x2_center_point = rect2_x + rect2_width / 2 ;
		double y2_center_point = rect2_y + rect2_height / 2 ;
		
		// compute the offset vector
		double x_offset = Math.abs(x1_center_point - x2_center_point);
		double y_offset = Math.abs(y1_center_point - y2_center_point);
		// compute the distance d
		double d = Math.sqrt(Math.pow(x_offset, 2)+Math.pow(y_offset, 2));
		// if d is <= of half-width1+half-width2
		return (d <= (rect1_width / 2) + (rect2_width / 2) );
	}
}
