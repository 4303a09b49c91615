/**
 * Fills an Index from its <index> element: its name and type, then each child in document order,
 * a nested <index> or one Location.
 */
public class IndexBuilder extends XMLBuilder {
    /**
     * The Index being filled; a nested group gets its own IndexBuilder, so each builder fills just
     * one level.
     */
    Index index;

    IndexBuilder(Index index) { 
        this.index = index;
    }

    /**
     * type goes through Integer.parseInt, so a non-numeric value throws NumberFormatException;
     * other attributes are handled the same way as for plain locations.
     */
    public void addAttribute(String name, String value) { 
        if ("type".equals(name)) { 
            index.type = Integer.parseInt(value);
        } else { 
            setAttribute(index, name, value);
        }
    }

    /**
     * Each child grows objects by one and is stored before its builder is returned, which keeps
     * document order. Any tag other than index becomes a Location, whose builder inherits the
     * default addElement and so rejects children.
     */
    public XMLBuilder addElement(String tag) { 
        Location[] objects = new Location[index.objects.length + 1];
        System.arraycopy(index.objects, 0, objects, 0, index.objects.length);
        index.objects = objects;
        if (tag.equals("index")) { 
            Index group = new Index();
            objects[objects.length - 1] = group;
            return new IndexBuilder(group);
        }
        final Location loc = new Location();
        objects[objects.length - 1] = loc;
        return new XMLBuilder() { 
                public void addAttribute(String name, String value) { 
                    setAttribute(loc, name, value);
                }
            };
    }

    /**
     * points is a comma separated list of numbers.
     */
    static void setAttribute(Location loc, String name, String value) { 
        if ("name".equals(name)) { 
            loc.name = value;
        } else if ("info".equals(name)) { 
            loc.info = value;
        } else if ("image".equals(name)) { 
            loc.image = value;
        } else if ("points".equals(name)) { 
            // n is one more than the number of commas: "10, 20,30" gives 3 pieces, "10", " 20" and
            // "30", trimmed to {10, 20, 30}. Unknown attribute names fall through untouched.
            int n = 1;
            for (int i = value.indexOf(','); i >= 0; i = value.indexOf(',', i + 1)) { 
                n += 1;
            }
            loc.points = new short[n];
            for (int i = 0, start = 0; i < n; i++) { 
                int end = value.indexOf(',', start);
                if (end < 0) { 
                    end = value.length();
                }
                loc.points[i] = Short.parseShort(value.substring(start, end).trim());
                start = end + 1;
            }
        }
    }
}
