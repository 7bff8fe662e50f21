/*
 * Holds one vertex of a force-directed layout: its position x/y, a second point dx/dy that the
 * corner getters measure from, its size, a temperature capped at ForceGraph.MAX_TEMPERATURE, and a
 * map of outgoing connections whose size is the degree. Every change made through displace,
 * setPosition or setNewPosition ends in clampPosition, so the point stays inside a 5000 by 5000
 * area shrunk by the node's width and height.
 */
package com.elrora.android.MeshClient.graph;

import com.elrora.android.MeshClient.R;

import java.util.HashMap;
import java.util.Random;

import javax.vecmath.Vector2d;

class Node {

		static int xMax = 5000;
		static int yMax = 5000;
		static double defaultWidth = 0;
		static double defaultHeight = 0;
		static Random random = new Random();
		
		double x = 0, y = 0, dx = 0, dy = 0;
		double width = 0, height = 0;
		/**
		 * Any value above zero makes displace do nothing, but setPosition and setNewPosition still
		 * move the node.
		 */
		int immobile = 0;
		int imageID = R.drawable.othernode;
		String name = "", mac = "";
		double temperature = ForceGraph.MAX_TEMPERATURE;
		Vector2d previousImpulse;
		
		//all vertices this node points to
		HashMap<String, Integer> connections = new HashMap<>();

		int hops;//how far away from device we are
		double skew;
		
		
		Node() {}
		
		double getCornerX() {
			return dx - width;
		}
		double getCornerY() {
			return dy - height;
		}
		double getBottomCornerX() {
			return dx - width;
		}
		double getBottomCornerY() {
			return dy + height;
		}
		
		//change position
		void displace(double xer, double yer) {
			if (immobile>0) return;
			x += xer;
			y += yer;
			clampPosition();
		}
		void setPosition(double xer, double yer) {
			x = xer;
			y = yer;
			clampPosition();
		}
		/** place the node at a random position */
		void setNewPosition() {
			// nextInt gives 0 to 4999, and the clamp then pulls that inside the margin; dx and dy
			// are copied only after the clamp, so both points start equal.
			setPosition(random.nextInt(xMax), random.nextInt(yMax));

			dx = x;
			dy = y;
		}
		
		static private double clamp(double i, double min, double max) {
			return Math.max(Math.min(i, max), min);
		}
		void clampHeat() {
			temperature = clamp(temperature, 0, ForceGraph.MAX_TEMPERATURE);
		}
		void clampPosition() {
			//don't let the node off the edge of the page
			x = clamp(x, width, xMax - width);
			// With width 20, x is held in the range 20 to 4980.
			y = clamp(y, height, yMax - height);
		}
		Vector2d getCenterDifference(Node other) {
			return new Vector2d(x - other.x, y - other.y);
		}
		double getDistance(Node other) {
			double dispx = x - other.x, dispy = y - other.y;
			return Math.sqrt(dispx * dispx + dispy * dispy);
		}
		double getDegree() {
			return connections.size(); //the number of connections
		}
	}
