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
        return max(0) - min(0);
    }

    int getHeight() { 
        return max(1) - min(1);
    }

    int getCenterX() { 
        return (min(0) + max(0))/2;
    }

    int getCenterY() { 
        return (min(1) + max(1))/2;
    }

    /**
     * The smallest and the largest of points[i], points[i+2], ...: i 0 for x, 1 for y.
     */
    private int min(int i) { 
        int value = points[i];
        for (; i < points.length; i += 2) { 
            value = Math.min(value, points[i]);
        }
        return value;
    }

    private int max(int i) { 
        int value = points[i];
        for (; i < points.length; i += 2) { 
            value = Math.max(value, points[i]);
        }
        return value;
    }
}
