/*
 * Keeps a doubly linked draw list and draws each node according to its type. insertAfter,
 * insertBefore and unlink splice nodes in and out, and each one updates the static head and tail
 * fields held by RaceScreen. setZOrder and setVisible move a node with these methods so that
 * larger zOrder values sit nearer the head. render uses type, payload and RaceScreen's static
 * state to choose what to draw.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Node in a doubly linked draw list whose head is RaceScreen.drawListHead and whose tail is
 * RaceScreen.drawListTail; every link method keeps both ends current.
 */
public final class Camera {
	/**
	 * Sort key for setZOrder, starting at 0; nodes with larger values sit nearer the head.
	 */
	int zOrder;
	/**
	 * Selects the render branch; values 0 to 5 draw something and any other value draws nothing.
	 */
	int type;
	RaceScreen world;
	Object payload;
	Camera prevNode;
	Camera nextNode;
	boolean visible = true;

	public Camera(RaceScreen world, Object payload, int type) {
		this.payload = payload;
		this.type = type;
		this.zOrder = 0;
		this.world = world;
		this.nextNode = null;
		this.prevNode = null;
	}

	public final void insertAfter(Camera prev) {
		// A null prev falls back to the head, so the node goes right after the head rather than in
		// front of it; only an empty list makes it both head and tail.
		if (prev == null) prev = RaceScreen.drawListHead;
		if (prev == null) {
			RaceScreen.drawListHead = this;
			RaceScreen.drawListTail = this;
			this.nextNode = null;
			this.prevNode = null;
		} else {
			// When prev was the tail, this node takes over as tail.
			if (prev.nextNode != null) prev.nextNode.prevNode = this;
			else RaceScreen.drawListTail = this;
			this.nextNode = prev.nextNode;
			prev.nextNode = this;
			this.prevNode = prev;
		}
	}

	public final void insertBefore(Camera next) {
		// A null next falls back to the tail, so the node goes just before the tail; an empty list
		// makes it the only node.
		if (next == null) next = RaceScreen.drawListTail;
		if (next == null) {
			RaceScreen.drawListHead = this;
			RaceScreen.drawListTail = this;
			this.nextNode = null;
			this.prevNode = null;
		} else {
			if (next.prevNode != null) next.prevNode.nextNode = this;
			else RaceScreen.drawListHead = this;
			this.prevNode = next.prevNode;
			next.prevNode = this;
			this.nextNode = next;
		}
	}

	public final void unlink() {
		// Neighbours are joined before the head and tail checks, so removing an end node moves
		// that end to its neighbour.
		if (this.nextNode != null) this.nextNode.prevNode = this.prevNode;
		if (this.prevNode != null) this.prevNode.nextNode = this.nextNode;
		if (this == RaceScreen.drawListHead) RaceScreen.drawListHead = this.nextNode;
		if (this == RaceScreen.drawListTail) RaceScreen.drawListTail = this.prevNode;
		this.nextNode = null;
		this.prevNode = null;
	}

	// Moves this node along the list so the list stays ordered by zOrder.
	public final void setZOrder(int z) {
		Camera node = this;
		if (z > this.zOrder) {
			boolean moving = true;
			while (moving) {
				// Raising walks toward the head past smaller values and stops at the first node
				// with zOrder >= z, so the node lands after equal values; zOrders [9,5,3] with 3
				// raised to 6 stop at 5 and give [9,6,5].
				if (node.prevNode != null && node.prevNode.zOrder < z) node = node.prevNode;
				else moving = false;
			}
			if (node != this) {
				this.unlink();
				this.insertBefore(node);
			}
		} else if (z < this.zOrder) {
			boolean moving = true;
			while (moving) {
				// Lowering mirrors this toward the tail and lands before equal values.
				if (node.nextNode != null && node.nextNode.zOrder > z) node = node.nextNode;
				else moving = false;
			}
			if (node != this) {
				this.unlink();
				this.insertAfter(node);
			}
		}
		// Stored last because the walks compare only the other nodes' values.
		this.zOrder = z;
	}

	public final void setVisible(boolean visible, int z) {
		this.visible = visible;
		// Hiding sets zOrder to -1, which moves the node toward the tail past every node with
		// zOrder 0 or more.
		this.setZOrder(this.visible ? z : -1);
	}

	public final void render(Graphics g, int offX, int offY) {
		if (this.type == 0) {
			// A type 0 payload is a Unit, and it is drawn only while isActive is set.
			if (((Unit)this.payload).isActive) ((Unit)this.payload).draw(g, offX, offY);
		} else if (this.type == 1) {
			if (RaceScreen.ballVisible) {
				// The ball's screen position is recomputed from world coordinates just before
				// drawing, so the ball sprite follows it.
				this.world.setScreenPos(this.world.posX, this.world.posY, this.world.posZ);
				RaceScreen.ballSprite.paintAt(g, RaceScreen.screenPos[0] - offX, RaceScreen.screenPos[1] - offY);
			}
		} else if (this.type == 2) {
			// Types 2 and 3 draw the hoop images at their stored positions; types 4 and 5 draw the
			// payload Controller at fixed offsets from those hoop corners.
			g.drawImage(RaceScreen.leftHoopImage, RaceScreen.leftHoopX - offX, RaceScreen.leftHoopY - offY, Graphics.TOP | Graphics.LEFT);
		} else if (this.type == 3) {
			g.drawImage(RaceScreen.rightHoopImage, RaceScreen.rightHoopX - offX, RaceScreen.rightHoopY - offY, Graphics.TOP | Graphics.LEFT);
		} else if (this.type == 4) {
			((Controller)this.payload).paintAt(g, RaceScreen.leftHoopX + 50 - offX, RaceScreen.leftHoopY + 19 - offY);
		} else if (this.type == 5) {
			((Controller)this.payload).paintAt(g, RaceScreen.rightHoopX + 3 - offX, RaceScreen.rightHoopY + 19 - offY);
		}
	}
}
