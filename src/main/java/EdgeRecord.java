/*
 * Keeps one list of points, shared by every instance and keyed by an unordered pair of objects
 * plus a numeric key, so a point can find siblings computed from the same two objects. register
 * appends, find searches and getNode reads an owner back by position.
 */
import java.util.Vector;

public class EdgeRecord {
	static Vector records = new Vector();
	Point2 owner;
	DrawableObject firstEnd;
	DrawableObject secondEnd;
	long key;

	public EdgeRecord(Point2 p, DrawableObject first, DrawableObject second, long k) {
		owner = p;
		firstEnd = first;
		secondEnd = second;
		key = k;
	}

	public int find() {
		EdgeRecord rec = null;
		int index = -1;
		for (int i = 0; i < records.size(); i++) {
			rec = (EdgeRecord) records.elementAt(i);
			// Ends compare by identity in either order, so (a, b) and (b, a) match when the keys
			// are equal.
			if ((((firstEnd == rec.firstEnd) && (secondEnd == rec.secondEnd))
					|| ((firstEnd == rec.secondEnd) && (secondEnd == rec.firstEnd))) && (key == rec.key)) {
				index = i;
				break;
			}
		}
		return index;
	}

	public int register() {
		records.addElement(this);
		// Positions stay valid because nothing in this class removes records.
		return records.size() - 1;
	}

	public Point2 getNode(int idx) {
		if ((idx < 0) || (idx >= records.size())) {
			return null;
		} else {
			return ((EdgeRecord) records.elementAt(idx)).owner;
		}
	}
}
