/**
 * A list of map objects of one type: 0 a group of nested indices, 1 points, 2 districts, 3 streets.
 */
public class Index extends Location {
    int type;
    Location[] objects = new Location[0];
}
