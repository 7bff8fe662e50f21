package d3.geom;

import d3.layout.Force;

import java.util.List;

/**
 * Port of d3 v3's quad tree over force layout nodes. The bounds are the nodes' extent made
 * square; nodes without a position are left out.
 */
public class QuadTree {
	public QuadNode root = new QuadNode();
	double x1, y1, x2, y2;
	
	public QuadTree(List<Force.Node> points) {
		double x1 = Double.POSITIVE_INFINITY, y1 = x1, x2 = Double.NEGATIVE_INFINITY, y2 = x2;
		for (Force.Node p : points) {
			if (p.x < x1) x1 = p.x;
			if (p.y < y1) y1 = p.y;
			if (p.x > x2) x2 = p.x;
			if (p.y > y2) y2 = p.y;
		}
		double dx = x2 - x1, dy = y2 - y1;
		if (dx > dy) y2 = y1 + dx;
		else x2 = x1 + dy;
		for (Force.Node p : points)
			insert(root, p, x1, y1, x2, y2);
		this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2;
	}
	
	public interface VisitFunc {
		/** Returns true to skip the quad's children. */
		boolean visit(QuadNode quad, double x1, double y1, double x2, double y2);
	}
	
	public static class QuadNode {
		public boolean leaf = true;
		public QuadNode[] nodes = new QuadNode[4];
		public Force.Node point;
		// filled in by the force layout's charge accumulation
		public double charge, pointCharge, cx, cy;
	}
	
	/** Visits the quads in pre-order, each with its bounds. */
	public void visit(VisitFunc f) {
		visit(f, root, x1, y1, x2, y2);
	}
	
	static void visit(VisitFunc f, QuadNode node, double x1, double y1, double x2, double y2) {
		if (f.visit(node, x1, y1, x2, y2))
			return;
		double sx = (x1 + x2) * .5, sy = (y1 + y2) * .5;
		QuadNode[] c = node.nodes;
		if (c[0] != null) visit(f, c[0], x1, y1, sx, sy);
		if (c[1] != null) visit(f, c[1], sx, y1, x2, sy);
		if (c[2] != null) visit(f, c[2], x1, sy, sx, y2);
		if (c[3] != null) visit(f, c[3], sx, sy, x2, y2);
	}
	
	static void insert(QuadNode n, Force.Node d, double x1, double y1, double x2, double y2) {
		if (Double.isNaN(d.x) || Double.isNaN(d.y))
			return;
		if (!n.leaf) {
			insertChild(n, d, x1, y1, x2, y2);
		} else if (n.point == null) {
			n.point = d;
		} else if (Math.abs(n.point.x - d.x) + Math.abs(n.point.y - d.y) < .01) {
			// A coincident point stays on this quad and the new one goes a level down, so the
			// recursion ends.
			insertChild(n, d, x1, y1, x2, y2);
		} else {
			Force.Node p = n.point;
			n.point = null;
			insertChild(n, p, x1, y1, x2, y2);
			insertChild(n, d, x1, y1, x2, y2);
		}
	}
	
	static void insertChild(QuadNode n, Force.Node d, double x1, double y1, double x2, double y2) {
		double sx = (x1 + x2) * .5, sy = (y1 + y2) * .5;
		boolean right = d.x >= sx, below = d.y >= sy;
		int i = (below ? 2 : 0) | (right ? 1 : 0);
		n.leaf = false;
		if (n.nodes[i] == null)
			n.nodes[i] = new QuadNode();
		if (right) x1 = sx; else x2 = sx;
		if (below) y1 = sy; else y2 = sy;
		insert(n.nodes[i], d, x1, y1, x2, y2);
	}
}
