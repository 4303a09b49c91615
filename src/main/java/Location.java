/**
 * A named object of the map. points holds x,y pairs in map units of the most detailed level: one
 * pair for a point, left, top, right and bottom for a district, a polyline for a street.
 */
public class Location {
    String name;
    String info;
    String image;
    short[] points;

    int getWidth() { 
        return bound(0, 1) + bound(0, -1);
    }

    int getHeight() { 
        return bound(1, 1) + bound(1, -1);
    }

    int getCenterX() { 
        return (bound(0, 1) - bound(0, -1))/2;
    }

    int getCenterY() { 
        return (bound(1, 1) - bound(1, -1))/2;
    }

    /**
     * The largest of sign*points[i], points[i+2], ..., so sign -1 gives minus the smallest.
     */
    private int bound(int i, int sign) { 
        int value = sign*points[i];
        for (; i < points.length; i += 2) { 
            if (sign*points[i] > value) { 
                value = sign*points[i];
            }
        }
        return value;
    }
}
