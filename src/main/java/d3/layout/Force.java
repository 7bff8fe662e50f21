package d3.layout;

import d3.geom.QuadTree;

import java.util.ArrayList;
import java.util.List;

/**
 * Port of d3 v3's force layout: link springs, gravity towards the centre, charge through a
 * Barnes-Hut quad tree and verlet integration with friction. alpha cools by 1% a step; tick()
 * returns true once it falls below .005.
 */
public class Force {
	public List<Node> nodes = new ArrayList<Node>();
	public List<Link> links = new ArrayList<Link>();
	public double[] size = { 1, 1 };
	public double charge = -30, linkStrength = 1, friction = .9;
	/** Runs after every step. */
	public Runnable tick;
	/** Runs tick() until it returns true; start() and dragmove() run it when the layout is at rest. */
	public Runnable queue_tick_until_true;
	
	static final double GRAVITY = .1, THETA2 = .64, PICK_RADIUS = 48;
	double alpha;
	
	public static class Node {
		public double x = Double.NaN, y = Double.NaN, px = Double.NaN, py = Double.NaN;
		/** Bit 1: fixed by the caller; bit 2: held by a drag. */
		public int fixed;
		double weight;
	}
	
	public static class Link {
		public Node source, target;
		public double linkDistance = 20;
		
		public Link(Node source, Node target) {
			this.source = source;
			this.target = target;
		}
	}
	
	/** Counts each node's links, places new nodes and restarts the cooling. */
	public void start() {
		for (Node o : nodes)
			o.weight = 0;
		for (Link l : links) {
			++l.source.weight;
			++l.target.weight;
		}
		for (Node o : nodes) {
			if (Double.isNaN(o.x)) o.x = position(o, true);
			if (Double.isNaN(o.y)) o.y = position(o, false);
			if (Double.isNaN(o.px)) o.px = o.x;
			if (Double.isNaN(o.py)) o.py = o.y;
		}
		resume();
	}
	
	// a new node starts at a placed neighbour, else at random
	double position(Node o, boolean isX) {
		for (Link l : links) {
			Node n = l.source == o ? l.target : l.target == o ? l.source : null;
			double v = n == null ? Double.NaN : isX ? n.x : n.y;
			if (!Double.isNaN(v))
				return v;
		}
		return Math.random() * size[isX ? 0 : 1];
	}
	
	void resume() {
		boolean resting = alpha == 0;
		alpha = .1;
		if (resting)
			queue_tick_until_true.run();
	}
	
	/** One step of the layout; returns true when it has cooled and stopped. */
	public boolean tick() {
		if ((alpha *= .99) < .005) {
			alpha = 0;
			return true;
		}
		
		// gauss-seidel relaxation for links
		for (Link o : links) {
			Node s = o.source, t = o.target;
			double x = t.x - s.x, y = t.y - s.y, l = x * x + y * y;
			if (l != 0) {
				l = Math.sqrt(l);
				l = alpha * linkStrength * (l - o.linkDistance) / l;
				x *= l;
				y *= l;
				double k = s.weight + t.weight != 0 ? s.weight / (s.weight + t.weight) : .5;
				t.x -= x * k;
				t.y -= y * k;
				k = 1 - k;
				s.x += x * k;
				s.y += y * k;
			}
		}
		
		// gravity
		double k = alpha * GRAVITY, cx = size[0] / 2, cy = size[1] / 2;
		for (Node o : nodes) {
			o.x += (cx - o.x) * k;
			o.y += (cy - o.y) * k;
		}
		
		// charge
		if (charge != 0) {
			QuadTree q = new QuadTree(nodes);
			accumulate(q.root);
			for (Node o : nodes)
				if (o.fixed == 0)
					q.visit(repulse(o));
		}
		
		// position verlet integration
		for (Node o : nodes) {
			if (o.fixed != 0) {
				o.x = o.px;
				o.y = o.py;
			} else {
				double x = o.x, y = o.y;
				o.x -= (o.px - x) * friction;
				o.y -= (o.py - y) * friction;
				o.px = x;
				o.py = y;
			}
		}
		
		tick.run();
		return false;
	}
	
	// sums the charge and its centre into every quad
	void accumulate(QuadTree.QuadNode quad) {
		double cx = 0, cy = 0;
		quad.charge = 0;
		for (QuadTree.QuadNode c : quad.nodes) {
			if (c == null) continue;
			accumulate(c);
			quad.charge += c.charge;
			cx += c.charge * c.cx;
			cy += c.charge * c.cy;
		}
		if (quad.point != null) {
			// jitter internal nodes that are coincident
			if (!quad.leaf) {
				quad.point.x += Math.random() - .5;
				quad.point.y += Math.random() - .5;
			}
			double k = alpha * charge;
			quad.charge += quad.pointCharge = k;
			cx += k * quad.point.x;
			cy += k * quad.point.y;
		}
		quad.cx = cx / quad.charge;
		quad.cy = cy / quad.charge;
	}
	
	QuadTree.VisitFunc repulse(final Node node) {
		return new QuadTree.VisitFunc() {
			public boolean visit(QuadTree.QuadNode quad, double x1, double y1, double x2, double y2) {
				if (quad.point != node) {
					double dx = quad.cx - node.x, dy = quad.cy - node.y, dw = x2 - x1, dn = dx * dx + dy * dy;
					// Barnes-Hut: a far quad acts as one charge at its centre
					if (dw * dw / THETA2 < dn) {
						double k = quad.charge / dn;
						node.px -= dx * k;
						node.py -= dy * k;
						return true;
					}
					if (quad.point != null && dn != 0) {
						double k = quad.pointCharge / dn;
						node.px -= dx * k;
						node.py -= dy * k;
					}
				}
				return quad.charge == 0;
			}
		};
	}
	
	/** Returns the node nearest to (x, y) within PICK_RADIUS, or null. */
	public Node getNode(double x, double y) {
		Node best = null;
		double bestD = PICK_RADIUS * PICK_RADIUS;
		for (Node o : nodes) {
			double d = (o.x - x) * (o.x - x) + (o.y - y) * (o.y - y);
			if (d <= bestD) {
				best = o;
				bestD = d;
			}
		}
		return best;
	}
	
	/** Holds the node where it is until forceDragend. */
	public void forceDragstart(Node d) {
		d.fixed |= 2;
		d.px = d.x;
		d.py = d.y;
	}
	
	/** Moves the held node to (x, y) on the next step and rewarms the layout. */
	public void dragmove(Node d, double x, double y) {
		d.px = x;
		d.py = y;
		resume();
	}
	
	public void forceDragend(Node d) {
		d.fixed &= ~6;
	}
}
